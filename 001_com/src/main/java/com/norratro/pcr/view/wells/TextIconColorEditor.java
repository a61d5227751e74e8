package com.norratro.pcr.view.wells;

import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.tornetro.properties.Prop;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.impl.ColorPaletteChooser;
import org.tornetro.ui.impl.JDropDownButton;
import org.tornetro.ui.impl.NimbusDropDownButton;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeViewHelper;
import org.tornetro.view.impl.LabelView;

public class TextIconColorEditor implements JView
{
	private final CompositeViewHelper helper;
	private final JToggleButton button;
	
	private final Prop<TextIcon> icon;
	
	private final ColorPaletteChooser fg = ColorPaletteChooser.create();
	private final ColorPaletteChooser bg = ColorPaletteChooser.create();
	
	public static final Color DEFAULT_BACKGROUND=new Color(0xDC, 0xDC, 0xDC);
	public static final Color DEFAULT_FOREGROUND=Color.BLACK;
	
	/**
	 * When the chooser has nothing selected, falls back to the default and also records it as the
	 * chooser's previous colour.
	 */
	public Color textColor(){
		if(fg.getSelectedColor()==null)
		{
			fg.setPreviousColor(DEFAULT_FOREGROUND);
			return DEFAULT_FOREGROUND;
		}
		return fg.getSelectedColor();
	}
	public Color backgroundColor(){
		if(bg.getSelectedColor()==null)
		{
			bg.setPreviousColor(DEFAULT_BACKGROUND);
			return DEFAULT_BACKGROUND;
		}
		return bg.getSelectedColor();
	}
	
	public void doClick()
	{
		button.doClick();
	}
		@SuppressWarnings("unchecked")
		public TextIconColorEditor(final Prop<TextIcon> p)
		{
			
				icon=p;
			
				List children = new ArrayList();
				final LabelView nameView = new LabelView(p, new IconAndHTMLRenderer(){
						@Override
						public boolean canRender(Object value) {
							return value instanceof Icon;
						}
						
						@Override
						public Icon getIcon(Object value) {
							return (Icon)value;
						}
						
						@Override
						public String getHTML(Object value) {
							return "";
						}
					});
					children.add(nameView);
					if (NimbusDropDownButton.isNimbusAvailable()){
						button = new NimbusDropDownButton();
					} else {
						button = new JDropDownButton();
					}
					button.add(nameView.getComponent());
					
					List<CardComponent> configCards = new LinkedList<CardComponent>();
					
					configCards.add(new CardComponent(fg.getPanel(), "Text color"));
					configCards.add(new CardComponent(bg.getPanel(), "Background color"));
					
					final CardsBuilderComponent cardBuilder = CardsBuilder.build(configCards);
					final Runnable prepare = new Runnable() {
							@Override
							public void run() {
								cardBuilder.setPreferredSize(new Dimension(350, 350));
								cardBuilder.setMinimumSize(new Dimension(350,350));
								cardBuilder.setMaximumSize(new Dimension(350,350));
								// Loads the colours of the current icon into both choosers each
								// time the popup opens, so they start from the stored icon and not
								// from an earlier session.
								fg.selectColor(p.get().fg().get());
								bg.selectColor(p.get().bg().get());
							}
						};
						//
						// Create a button popup handler for the config button, so that the 
						// popup shows when the config button is clicked 
						final PopupHandler configPopupHandler = new PopupHandler(cardBuilder, cardBuilder, button, 350, prepare);
						button.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									//
									// The fact that a button is selected might need to be changed
									// if the button display is changed. Display as a unit here, but be aware that using
									// the popups is dependent on the way the display is configured
									// here.
									if (button.isSelected()) {						
										configPopupHandler.show();
									}
								}
							});
					
					// Only the label view is a child, so cancel, commit, update and dispose reach
					// it alone; the colour choosers take no part in them.
					helper = new CompositeViewHelper(children);
					
		}

		@Override
		public JComponent getComponent() {
			return button;
		}
		
		@Override
		public boolean selfNaming() {
			return false;
		}

		/////////////////////////////////////////////
		// Helpful join decoration for sub-objects //
		/////////////////////////////////////////////
		
		@Override
		public void cancel() {
			helper.cancel();
		}

		@Override
		public void commit() throws CompletionException {
			helper.commit();
		}

		@Override
		public void dispose() {
			helper.dispose();
		}

		@Override
		public boolean isEditing() {
			return helper.isEditing();
		}

		@Override
		public void update() {
			 helper.update();
		}

		@Override
		public Format format() {
			return Format.SINGLE_LINE;
		}
		
		class PopupHandler implements PopupMenuListener {
		
			/** Actual popup menu underlying this item */
			private final JPopupMenu popup;
			
			private final Component focusComponent;
			
			/** Component to be displayed inside the popup */
			private final Component popupComponent;
			
			/** Button that invokes the popup */ 
			private final Component invoker;
			
			/** Minimum width for the popup */
			private final int minWidth;

			/** No of pixels gap between the popup and the invoker button */
			private final int gap = 4;
			
			private final Runnable preparePopup;
			
			/**
			 * @param focusComponent Which component to focus when the popup opens
			 * @param popupComponent Which component to display as the popup. This can be the same as focusComponent
			 * in cases where the focusComponent and popupComponent does not need to be separately defined
			 * @param invoker Parent of the popup component
			 * @param minimumWidth Minimum width to use for the popup, in pixels.
			 */
			public PopupHandler(final Component popupComponent, final Component focusComponent,
					final Component invoker, final int minimumWidth, Runnable preparePopup) {
				this.invoker = invoker;
				this.focusComponent = focusComponent;
				this.popupComponent = popupComponent;
				minWidth = minimumWidth;
				this.preparePopup=preparePopup;
				
				// First set up the popup with the input panel.
				// This needs to be done to make sure of
				// the size of the popup when it shows.
				popup = new JPopupMenu();
				
				popup.removeAll();
		     				
				popup.setBorder(new MatteBorder(1, 1, 1, 1, Color.darkGray));
				
				popup.setLayout(new BorderLayout());
				popup.add(this.popupComponent, BorderLayout.CENTER);

				popup.addPopupMenuListener(this);
				
				popup.pack();

			} 
			
			public void hide() {
				popup.setVisible(false);
			}
			
			/**
			 * Width is the invoker width, with minWidth as the floor, e.g. a 120 pixel button with
			 * minWidth 350 gives 350.
			 */
			public void show() {
				final int w;
				final int currentW = invoker.getWidth();	
				if (currentW < minWidth) {
					w = minWidth;
				} else {
					w = currentW;
				}
				
				// Runs before the sizes are set and the popup is packed, so the sizes fixed by
				// preparePopup are overridden by the widths set below.
				preparePopup.run();
				
				popupComponent.setPreferredSize(new Dimension(w, popupComponent.getPreferredSize().height));
				popupComponent.setMinimumSize(new Dimension(w, popupComponent.getMinimumSize().height));
				popupComponent.setMaximumSize(new Dimension(w, popupComponent.getMaximumSize().height));
				
				// Need two pack operations, because first will alter the size of the panel
				popup.pack();
				
				// Centres a popup of minWidth under the invoker, so it goes left by half the
				// difference, e.g. (120 - 350) / 2 = -115; a popup wider than minWidth is not
				// centred.
				final int offsetX = (invoker.getWidth() / 2) - (minWidth / 2);
				int offsetY = invoker.getHeight() + gap;
				final int popupHeight = popup.getHeight();
				
				// Check if we have space to draw on the screen
				if (invoker.getLocationOnScreen().getY() + offsetY + popupHeight > Toolkit.getDefaultToolkit().getScreenSize().height) {
					// Draw above the button instead
					offsetY = - popupHeight - gap;
				}
				
				// Show with offset
				popup.show(invoker, offsetX, offsetY);
				
				// Focus whatever we should focus
				// Note - this is done on a later iteration of the event queue,
				// as rapid setting of popups may cause problems otherwise
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {						
						if (focusComponent != null) {
							focusComponent.requestFocus();				
						}
					}});		
			}
			
			/**
			 * Closing the popup without a menu choice counts as applying it: the icon is replaced
			 * with a new one holding the same text and the colours now chosen, or the defaults
			 * where none is selected.
			 */
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {	
				TextIcon textIcon = icon.get();
				
				icon.set(new TextIcon(textIcon.txt().get(),
						backgroundColor(),
						textColor()));
				
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Need to deselect the button
				if (invoker instanceof JToggleButton) {
					((JToggleButton)invoker).setSelected(false);
				}		
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				
			}
			
		}

	}
