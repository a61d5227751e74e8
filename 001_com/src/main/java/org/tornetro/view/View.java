package org.tornetro.view;

/**
 * A view of part of the model, kept in step with it.
 * <p>
 * A view may hold an edit that has not yet reached the model: {@link #commit()}
 * writes it, {@link #cancel()} drops it. {@link #update()} shows the model's
 * current state, and {@link #dispose()} releases the view from the model.
 */
public interface View {

	/**
	 * Drop any edit in progress, and show the model's state again
	 */
	public void cancel();

	/**
	 * Write any edit in progress to the model
	 * 
	 * @throws CompletionException if the edit cannot be written
	 */
	public void commit() throws CompletionException;

	/**
	 * @return true while the view holds an edit that is not yet committed
	 */
	public boolean isEditing();

	/**
	 * Show the current state of the model
	 */
	public void update();

	/**
	 * Release the view: it stops following the model
	 */
	public void dispose();
}
