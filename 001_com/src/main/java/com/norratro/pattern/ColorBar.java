/*
 * Draws a vertical colour scale: a gradient strip from the current colour map, the map's below
 * colour in a square under it, its above colour in a square over it, and the range's low and high
 * values (plus a suffix) written sideways at the two ends. The bar listens to both the range and
 * colour-map properties, and any change to either only repaints it. The fuller constructor also
 * builds a popup list of colour maps. The bar's map property is that list's selected value, so
 * picking a row swaps the gradient, and the bar's editing and disposal calls pass through to the
 * list view.
 */
package com.norratro.pattern;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeViewHelper;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

public class ColorBar implements JView, ChangeListener, MouseListener
{
    private JComponent component;
    private Prop<Vec> range;
    private Prop<ColorMap> colorMap;
    private JPopupMenu menu;
    private JComponent menuComponent;
    /**
     * Suffix appended to both end labels; setting it does not trigger a repaint, so it shows on
     * the next paint.
     */
    private String afterNumber = "℃";
    
    /**
     * Returns the same property the bar listens to, so changes to it repaint the bar.
     */
    public Prop<ColorMap> colorMap()
    {
	return colorMap;
    }
    
    public void setAfterNumber(String afterNumber)
    {
	this.afterNumber = afterNumber;
    }
    
    private JComponent createComponent(final DecimalFormat format)
    {
	return new JComponent()
	{
	    @Override
	    public Dimension getPreferredSize()
	    {
		// 10 pixels of colour plus room for the sideways labels drawn from x = 12.
		return new Dimension(25, 100);
	    }
	    
	    @Override
	    public void paintComponent(Graphics graphics)
	    {
		Graphics2D g2 = (Graphics2D)graphics;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);
		int height = getSize().height;
		// The gradient covers the height minus 20 because the top and bottom 10 pixels hold the
		// above and below squares.
		LinearGradientPaint paint = colorMap.get().makeVerticalPaint(
		    height - 20);
		
		Vec range = ColorBar.this.range.get();
		
		Vec ax = Vecs.xy(0.0, 1.0);
		
		// For a non-empty map, -1.0 and 2.0 fall outside the unit range, so these pick the below
		// and above colours.
		g2.setColor(colorMap.get().chooseColor(-1.0, ax));
		g2.fillRect(0, height - 10, 10, 10);
		g2.setColor(colorMap.get().chooseColor(2.0, ax));
		g2.fillRect(0, 0, 10, 10);
		
		g2.setColor(Color.black);
		
		// Tick marks at both ends of the gradient strip, where the low and high values sit.
		g2.drawLine(0, 10, 15, 10);
		g2.drawLine(0, height - 10, 15, height - 10);
		AffineTransform id = g2.getTransform();
		String str = format.format(range.x()) + afterNumber;
		// After a quarter turn the text runs down the screen; starting it at minus its width less
		// 3 makes the low label end 3 pixels above the bottom tick.
		g2.translate(12, height - 10);
		g2.rotate(Math.PI / 2.0);
		g2.drawString(str, -g2.getFontMetrics().stringWidth(str) - 3, 0);
		// Restoring the saved transform before the next translate keeps the offsets from adding
		// up.
		g2.setTransform(id);
		str = format.format(range.y()) + afterNumber;
		g2.translate(12, 10);
		g2.rotate(Math.PI / 2.0);
		// The high label starts 3 pixels below the top tick and runs downward.
		g2.drawString(str, 3, 0);
		g2.setTransform(id);
		g2.setPaint(paint);
		// The paint spans 0 to height minus 21, so the strip is moved down 10 pixels to sit
		// between the ticks, with fraction 0 (the low value) at the bottom.
		g2.translate(0, 10);
		g2.fillRect(0, 0, 10, height - 20);
		g2.setTransform(id);
	    }
	};
    }
    
    /**
     * The range's x is the low label and y the high one; maps is the list shown in the popup.
     */
    public ColorBar(final DecimalFormat format, Prop<Vec> range,
        Prop<CList<ColorMap>> maps)
    {
	// Views the helper forwards editing, update and disposal to; only the map list goes in here.
	List<JView> wrap = new LinkedList<JView>();
	this.range = range;
	range.features().addListener(this);
	
	menu = new JPopupMenu();
        menu.removeAll();
        menu.setBorder(new MatteBorder(1, 1, 1, 1, Color.darkGray));
        menu.setLayout(new BorderLayout());
        
        SingleSelectionListTableView<ColorMap> templateView = 
                    SingleSelectionListTableView.create(ColorMap.class, 
                    maps, new TableRowViewDirect<ColorMap>(ColorMap.class, 
                        "Choose a colormap"));
        
        wrap.add(templateView);
        
        JTable component = templateView.getComponent();
        
        // Any key typed in the list closes the menu; invokeLater defers the hide until the current
        // event has been dispatched.
        component.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent evt)
            {   
                SwingUtilities.invokeLater(
		    new Runnable()
		    {
		        @Override
		        public void run()
		        {   
		            menu.setVisible(false);
		        }
		    });
            }
        });
        
        // Only a left click closes the menu; other buttons leave it open.
        component.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent evt)
            {   
                if (evt.getButton() == MouseEvent.BUTTON1)
                {
                    SwingUtilities.invokeLater(
		        new Runnable()
		        {
		            @Override
		            public void run()
		            {   
		                menu.setVisible(false);
		            }
		        });
                }
            }
        });
        
        // Wrapped in a scroll pane so a long list fits the bar-height popup that popup sizes.
        menuComponent = new JScrollPane(component);     
        menuComponent.setBorder(null);
        menu.add(menuComponent, BorderLayout.CENTER);         
        
        // The bar shows whichever row the list has selected, and listening here repaints it on
        // each new selection.
        colorMap = templateView.getModel().selectedValue();
        colorMap.features().addListener(this);
        
        //set renderer
        templateView.setDefaultRenderer(ColorMap.class, 
                  new DefaultTableCellRenderer()
        {
            @Override
            public void setValue(Object value)
            {
                if (value instanceof ColorMap)
                {
                    ColorMap map = (ColorMap) value;
                    setIcon(new Icon() 
                    {
                        @Override
                        public void paintIcon(Component c, Graphics g, 
                            int x, int y)
                        {    
                            //draw gradient
                            Vec v = Vecs.xy(0.0, 1.0);
                            // Fifty stripes 4 pixels wide sample fractions i/200, e.g. i = 100
                            // gives 0.5; the last samples 0.98, so the stop at 1 is never drawn
                            // exactly.
                            for(int i =0; i < 200; i += 4)
                            {
                                g.setColor(map.chooseColor(i / 200., v));
                                g.fillRect(i, 0, 4, 30); 
                            }
                        }
                        @Override
                        public int getIconWidth()
                        {
                            return 200;
                        }

                        @Override
                        public int getIconHeight()
                        {
                            return 30;
                        }
                    });
                }
                else
                {
                    // Clears any icon left from an earlier row, since the renderer component is
                    // reused for every cell.
                    setIcon(null);
                }
            }
                });
	
	this.component = createComponent(format);
	// Mouse presses and releases on the bar reach this object's handlers, which open the popup.
	this.component.addMouseListener(this);
	helper = new CompositeViewHelper(wrap);
    }
    
    /**
     * With no map list there is no menu, and popup does nothing.
     */
    public ColorBar(final DecimalFormat format, Prop<Vec> range)
    {
	List<JView> wrap = new LinkedList<JView>();
	this.range = range;
	range.features().addListener(this);
	// Until a map is set, one black at both ends (like its NaN, above and below colours) draws
	// every value black; an empty ColorMap has no stops to make the bar's gradient from.
	this.colorMap = Props.editable(ColorMap.class, "ColorMap",
	    new ColorMap(Color.black, Color.black, Color.black, Color.black));
	this.colorMap.features().addListener(this);
	menu = null;
	menuComponent = null;
	
	component = createComponent(format);
	component.addMouseListener(this);
	helper = new CompositeViewHelper(wrap);
    }
    
    /**
     * Empty when the second constructor is used, so its calls then act on no views.
     */
    private final CompositeViewHelper helper;
    
    @Override
    public boolean isEditing()
    {
	return helper.isEditing();
    }

    @Override
    public void commit() throws CompletionException
    {
	helper.commit();
    }

    @Override
    public void cancel()
    {
	helper.cancel();
    }

    @Override
    public void update()
    {
	helper.update();
    }

    @Override
    public void dispose()
    {
	// Both listeners are removed so later changes no longer repaint a disposed bar.
	range.features().removeListener(this);
	colorMap.features().removeListener(this);
	helper.dispose();
    }

    @Override
    public JComponent getComponent()
    {
	return component;
    }

    @Override
    public boolean selfNaming()
    {
	return true;
    }

    @Override
    public Format format()
    {
	return JView.Format.SINGLE_LINE;
    }

    /**
     * Repaints only; paintComponent reads the current range and map itself.
     */
    @Override
    public void change(List<Changeable> changed,
	Map<Changeable, Change> changes)
    {
	component.repaint();
    }

    /**
     * Plain clicks do nothing; only popup triggers act.
     */
    @Override
    public void mouseClicked(MouseEvent event)
    {
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        // Checked on press and on release because platforms differ on which of the two is the
        // popup trigger.
        if (event.isPopupTrigger())
            popup(event);
    }
    
    /**
     * Gives the list 200 pixels of width and the bar's height, then opens it at the bar's right
     * edge, level with its top.
     */
    private void popup(MouseEvent event)
    {
        if (menu != null)
        {        
            //make the popup as tall as the bar
            Dimension d = new Dimension(200, getComponent().getSize().height);
            menuComponent.setPreferredSize(d);
            menu.pack();        
                
            menu.show(getComponent(), getComponent().getSize().width, 0);
        }
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        if (event.isPopupTrigger())
            popup(event);
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
        
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
        
    }
}
