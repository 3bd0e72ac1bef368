package ata.core.meta;

import ata.core.clients.RemoteClient;

/**
 * Thrown when an error occurs during model creation or loading.
 * 
 * @see JsonModel
 */
public class ModelException extends RemoteClient.FriendlyException {

	/**
	 * The exception carries a message meant for display, inherited from FriendlyException.
	 */
	private static final long serialVersionUID = 1L;

	public ModelException(CharSequence msg) {
		super(msg);
	}

	public ModelException(CharSequence msg, Throwable t) {
		super(msg, t);
	}

}
