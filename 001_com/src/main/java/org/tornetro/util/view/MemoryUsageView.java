package org.tornetro.util.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JProgressBar;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.util.MemoryUsageBean;
import org.tornetro.view.JView;
import org.tornetro.view.update.UpdateManager;

/**
 * JView of the memory usage. Just a JProgressBar with labels :)
 */
public class MemoryUsageView implements JView, ChangeListener
{

	/** The value */
	private Prop<MemoryUsageBean> value;
	
	/** Update manager */
	private UpdateManager updateManager;
	
	/** The progress bar */
	private JProgressBar bar;
	
	/**
	 * Construct a {@link MemoryUsageView} to view memory updates 
	 * 
	 * @param value Bean to view
	 */
	public MemoryUsageView(Prop<MemoryUsageBean> value)
	{
		this.value = value;
		// The range 0 to 1000 gives the bar steps of a tenth of a percent; update() scales the
		// usage factor by the same 1000.
		this.bar = new JProgressBar(0, 1000);
		bar.setStringPainted(true);
		// Clicking the bar requests a garbage collection
		bar.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				System.gc();
			}
		});
		
		// The view is registered with the update manager before it starts listening, so change()
		// always has a manager to notify.
		updateManager = Props.getPropSystem().getUpdateManager();
		updateManager.registerUpdatable(this);
		
		this.value.features().addListener(this);
		// Ensure the view shows the current value
		update();
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes)
	{
		// Notify update manager that view needs updating
		updateManager.updateRequiredBy(this);		
	}

	@Override
	public void dispose()
	{
		value.features().removeListener(this);
	}

	@Override
	public JProgressBar getComponent()
	{
		return bar;
	}

	@Override
	public void cancel()
	{		
	}

	@Override
	public void commit()
	{
	}

	@Override
	public boolean isEditing()
	{
		return false;
	}

	@Override
	public void update()
	{
		MemoryUsageBean bean = value.get();
		if (bean == null)
		{
			if (bar.getValue() != 0)
			{
				bar.setValue(0);
				bar.setString("");
			}
			return;
		}
		// The cast truncates, so a factor of 0.4567 becomes 456 and shows as 45.6%.
		int barValue  = (int) (bean.memoryUsageFactor().get()*1000);
		
		String newString = 
				"Used " + bean.usedMemory().get().intValue() + " / " + bean.maxMemory().get().intValue() + "MiB";
		
		// Update if value has changed. This has a minor optimization effect in Swing. 
		if (bar.getValue() != barValue) bar.setValue(barValue);
		if (bar.getString() != newString) bar.setString(newString);
	}

	@Override
	public boolean selfNaming()
	{
		return true;
	}

	@Override
	public Format format()
	{
		return Format.SINGLE_LINE;
	}

}
