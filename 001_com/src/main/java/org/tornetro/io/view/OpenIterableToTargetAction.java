package org.tornetro.io.view;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.util.MultiTarget;
import org.tornetro.util.Source;
import org.tornetro.util.Target;

/**
 * An {@link OpenToTargetAction} for loaders giving several objects per file, letting the user
 * choose several files at once. A {@link MultiTarget} is told how many objects come before they
 * are put, and when all have been put.
 * 
 * @param <T> type of the objects loaded
 */
public class OpenIterableToTargetAction<T> extends OpenToTargetAction<T> {

	private OpenIterableToTargetAction(List<? extends FileLoader<? extends Iterable<? extends T>>> loaders,
			Target<? super T> target, File initialDirectory, PathTracking pathTracking,
			Source<? extends JFileChooser> chooserSource) {
		// No settings panels are passed, and each file opened is recorded in the path tracking.
		super(loaders, target, Messages.getString("OpenAction.text"), defaultIcon(), //$NON-NLS-1$
				Messages.getString("OpenAction.description"), Messages.getInt("OpenAction.mnemonic"), //$NON-NLS-1$ //$NON-NLS-2$
				initialDirectory, pathTracking, true, null, chooserSource);
		// This is enabled after construction so that actionPerformed reads every selected file
		// instead of only one.
		chooser.setMultiSelectionEnabled(true);
	}

	/**
	 * Create standard Open action with default button text, icon and description
	 * @param <T> type of the objects loaded
	 * @param loaders loaders to choose between
	 * @param target target for the objects loaded
	 * @param initialDirectory initial directory of the chooser, or null
	 * @param pathTracking path tracking for remembering locations, or null
	 * @return the action
	 */
	public static <T> OpenIterableToTargetAction<T> create(
			List<? extends FileLoader<? extends Iterable<? extends T>>> loaders, Target<? super T> target,
			File initialDirectory, PathTracking pathTracking) {
		return create(loaders, target, initialDirectory, pathTracking, JFileChooserImproved.source());
	}

	/**
	 * Create standard Open action with default button text, icon and description
	 * @param <T> type of the objects loaded
	 * @param loaders loaders to choose between
	 * @param target target for the objects loaded
	 * @param initialDirectory initial directory of the chooser, or null
	 * @param pathTracking path tracking for remembering locations, or null
	 * @param chooserSource gives the chooser to use
	 * @return the action
	 */
	public static <T> OpenIterableToTargetAction<T> create(
			List<? extends FileLoader<? extends Iterable<? extends T>>> loaders, Target<? super T> target,
			File initialDirectory, PathTracking pathTracking, Source<? extends JFileChooser> chooserSource) {
		return new OpenIterableToTargetAction<T>(loaders, target, initialDirectory, pathTracking, chooserSource);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Iterable<T> instances(Object loaded) {
		// A loader result that is not an Iterable throws ClassCastException here. The background
		// load catches that and reports the file.
		return (Iterable<T>) loaded;
	}

	@Override
	protected void putAll(Target<? super T> target, List<T> instances, List<File> files, List<String> errors) {
		if (target instanceof MultiTarget) {
			MultiTarget<? super T> multi = (MultiTarget<? super T>) target;
			// The count covers every object loaded by this open, including any the target then
			// refuses.
			multi.prepareForNInstances(instances.size());
			super.putAll(target, instances, files, errors);
			// This is reached after every put has been tried, since super.putAll catches each
			// refusal.
			multi.NInstancesDone();
		} else {
			super.putAll(target, instances, files, errors);
		}
	}
}
