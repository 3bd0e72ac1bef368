package ata.core.meta;

import android.os.SystemClock;
import android.view.View;

import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

/**
 * A base class for models that are shared by id, so that every holder of the same id sees the
 * same instance, kept in sync with the server's representation.
 */
public abstract class SharedModel extends JsonModel
{
	/** How long after a successful refresh a loaded model is considered stale. */
	private static final long STALENESS = 30000;

	/** Internal map of all the Object tied to their ids */
	private static ConcurrentMap<Class<? extends SharedModel>, ConcurrentMap<Integer, WeakReference<SharedModel>>> sharedModels =
			new ConcurrentHashMap<Class<? extends SharedModel>, ConcurrentMap<Integer, WeakReference<SharedModel>>>();


	/************************************************************************************
	 ********************************** Static Methods **********************************
	 ***********************************************************************************/

	/**
	 * Gets a shared Object, loading it from the server if it is still a placeholder.
	 * @param modelClass The class of the shared Object.
	 * @param id The id of the shared Object.
	 * @return The shared Object.
	 * @throws ModelException If there is an error creating a new model instance.
	 * @see SharedModel
	 */
	public static <E extends SharedModel> E get(Class<E> modelClass, int id)
			throws ModelException
	{
		SharedModel model = lookup(modelClass, id);

		// Locking the shared instance makes concurrent get calls for the same id trigger at most
		// one load while the model is still a placeholder, since the first caller changes its
		// state before releasing the lock.
		synchronized (model)
		{
			if (model.isPlaceholder())
			{
				model.loadFromServer();
			}

			@SuppressWarnings("unchecked")
			E castModel = (E) model;

			return castModel;
		}
	}

	/**
	 * Takes a placeholder for the shared Object without loading it.
	 * @param modelClass The class of the shared Object.
	 * @param id The id of the shared Object.
	 * @return The placeholder for the shared Object.
	 * @throws ModelException If there is an error creating a new model instance.
	 * @see SharedModel
	 */
	public static <E extends SharedModel> E getPlaceholder(Class<E> modelClass, int id)
			throws ModelException
	{
		return lookup(modelClass, id);
	}

	/**
	 * Loads a Communication Object from JSON, as if it was returned from the server.
	 * @param modelClass The class of the shared Communication Object.
	 * @param id The id of the shared Communication Object.
	 * @param json The JSON representation of the shared Communication Object.
	 * @return The Communication Object that was loaded.
	 * @throws ModelException If there is an error creating a new model instance.
	 * @see SharedModel
	 */
	public static <E extends SharedModel> E loadFromJSON(Class<E> modelClass, int id,
			JSONObject json) throws ModelException
	{
		SharedModel model = lookup(modelClass, id);

		// A model that has already loaded, or is refreshing, keeps its current data and the given
		// JSON is ignored; only a placeholder takes the JSON.
		synchronized (model)
		{
			if (model.isPlaceholder())
			{
				model.loadFromJSON(json);
				// Marking the model loaded inside the lock means a concurrent get sees it is no
				// longer a placeholder and skips the server load.
				model.loadedSuccessfully();
			}

			@SuppressWarnings("unchecked")
			E castModel = (E) model;

			return castModel;
		}
	}

	/**
	 * The method that handles taking an id and connecting it to a specific Communication Object.
	 * @param modelClass The class of the shared Communication Object.
	 * @param id The id of the shared Communication Object.
	 * @return The Communication Object for the specified id.
	 * @throws ModelException If there is an error creating a new model instance.
	 */
	@SuppressWarnings("unchecked")
	protected static <E extends SharedModel> E lookup(Class<E> modelClass, int id)
			throws ModelException
	{
		// One map per model class, so the same id under two classes yields two distinct instances.
		ConcurrentMap<Integer, WeakReference<SharedModel>> models;
		{
			models = sharedModels.get(modelClass);

			if (models == null)
			{
				models =
						new ConcurrentHashMap<Integer, WeakReference<SharedModel>>();

				// Another thread may have installed a map for this class in the meantime;
				// whichever map won putIfAbsent is used so all callers share one.
				ConcurrentMap<Integer, WeakReference<SharedModel>> moreModels =
						sharedModels.putIfAbsent(modelClass, models);

				if (moreModels != null)
				{
					models = moreModels;
				}
			}
		}

		WeakReference<SharedModel> modelRef = null;
		SharedModel model = null;

		try
		{
			modelRef = models.get(id);

			if (modelRef != null)
			{
				model = modelRef.get();

				// The weak reference was cleared because nothing held the model any more, so a
				// fresh placeholder is built to take its place.
				if (model == null)
				{
					model = modelClass.newInstance();
					model.id = id;

					WeakReference<SharedModel> moreModelRef =
							new WeakReference<SharedModel>(model);

					// The swap only succeeds if the entry is still the cleared reference seen
					// above; otherwise another thread put in its own instance, which is taken
					// instead so both callers share it.
					if (!models.replace(id, modelRef, moreModelRef))
					{
						modelRef = models.get(id);

						// The winning reference can itself have been cleared already, leaving
						// model null; the block below then builds another instance.
						model = modelRef.get();
					}
				}
			}

			// Reached when no entry existed or the replacement above produced nothing usable.
			if (model == null)
			{
				model = modelClass.newInstance();
				model.id = id;

				modelRef = new WeakReference<SharedModel>(model);

				WeakReference<SharedModel> moreModelRef =
						models.putIfAbsent(id, modelRef);

				// Another thread stored a reference first; its instance is preferred so the id
				// stays bound to a single object.
				if (moreModelRef != null)
				{
					model = moreModelRef.get();

					// That reference was already cleared, so this entry is overwritten
					// unconditionally; a concurrent writer at this moment can still end up with a
					// different instance.
					if (model == null)
					{
						model = modelClass.newInstance();
						model.id = id;

						moreModelRef = new WeakReference<SharedModel>(model);

						models.put(id, moreModelRef);
					}
				}
			}

			// Entries are keyed by modelClass, and every instance here comes from
			// modelClass.newInstance(), so the cast holds.
			return (E) model;
		}
		catch (IllegalAccessException e)
		{
			throw new ModelException(
					ErrorMessage.MODEL_CREATION.getMessage(modelClass), e);
		}
		catch (InstantiationException e)
		{
			throw new ModelException(
					ErrorMessage.MODEL_INSTANCE_CREATION.getMessage(modelClass), e);
		}
	}


	/************************************************************************************
	 *************************************** Fields *************************************
	 ***********************************************************************************/

	/** The id that identifies a shared Communication Object to the server */
	@NotJson
	private int id;

	/** The last time that this model was refreshed successfully */
	@NotJson
	private long lastRefreshedTime;

	/** An enum representing the state of this model */
	@NotJson
	protected State state = State.PLACEHOLDER;


	/************************************************************************************
	 ********************************* Abstract Methods *********************************
	 ***********************************************************************************/

	/** Callback for the object to go and retrieve the state from the server */
	public abstract void loadFromServer();


	/************************************************************************************
	 ************************************* Observers ************************************
	 ***********************************************************************************/

	/**
	 * Callback that loads this model from a server response, or reports the failure to
	 * observers.
	 * @see BackgroundCallback
	 */
	public class BackgroundCallback implements RemoteClient.Callback<JSONObject>
	{
		@Override
		public void onFailure(RemoteClient.Failure failure)
		{
			// Failure only notifies observers with the failure object; the state is left as it
			// was, so a placeholder stays loading.
			failedToLoad(failure);
		}

		@Override
		public void onSuccess(JSONObject json)
			throws ModelException
		{
			// Loading the JSON comes before marking the model loaded, so observers told of the
			// change see the new fields; if loadFromJSON throws, the state is left unchanged.
			SharedModel.this.loadFromJSON(json);
			SharedModel.this.loadedSuccessfully();
		}
	}

	/** Creates a callback that loads this model from a server response. */
	public BackgroundCallback backgroundCallback()
	{
		return new BackgroundCallback();
	}

	/**
	 * Notifies observers with the failure when loading fails. A failed refresh leaves the model
	 * loaded with its old data, so it is no longer shown as loading and turns stale as before.
	 */
	protected void failedToLoad(RemoteClient.Failure failure)
	{
		if (state == State.REFRESHING)
		{
			state = State.LOADED;
		}
		setChanged();
		notifyObservers(failure);
	}


	/************************************************************************************
	 ************************************ Public Methods ********************************
	 ***********************************************************************************/

	/** Gets the id that identifies this model to the server. */
	public final int getId()
	{
		return id;
	}

	/** Returns whether the object is currently loading. */
	public boolean isLoading()
	{
		return state == State.PLACEHOLDER || state == State.REFRESHING;
	}

	/** Returns whether the object is a placeholder. */
	public boolean isPlaceholder()
	{
		return state == State.PLACEHOLDER;
	}

	/** Returns whether the object has data that can be shown. */
	public boolean isPresentable()
	{
		return state == State.LOADED || state == State.REFRESHING;
	}

	/** Returns whether this loaded model has not been refreshed within the staleness period */
	public boolean isStale()
	{
		// Only LOADED models can be stale; placeholders and refreshing models never report stale.
		// With a refresh at elapsed time 100000 ms the model becomes stale after 130000 ms.
		return state == State.LOADED
				&& SystemClock.elapsedRealtime() > lastRefreshedTime + STALENESS;
	}

	/** Marks the model as loaded and notifies observers. */
	protected void loadedSuccessfully()
	{
		loadedSuccessfully(null);
	}

	/** Gets the visibility that the content should use, visible once presentable, gone otherwise. */
	public int presentability()
	{
		return isPresentable() ? View.VISIBLE : View.GONE;
	}

	/**
	 * Gets the visibility that the progress bar should use, e.g. visible if the object is
	 * loading, gone otherwise.
	 */
	public int progressBarVisibility()
	{
		return isLoading() ? View.VISIBLE : View.GONE;
	}

	/** Sets the current state if it has changed */
	protected void setState(State newState)
	{
		// Observers are notified only on a real transition, so setting the same state twice
		// produces no second notification.
		if (newState != state)
		{
			state = newState;

			setChanged();
			notifyObservers();
		}
	}


	/************************************************************************************
	 ************************************ Protected Methods *****************************
	 ***********************************************************************************/

	/** Sets values and notifies observers when loading is finished. */
	protected void loadedSuccessfully(Object arg)
	{
		state = State.LOADED;

		// elapsedRealtime is monotonic and counts sleep, so staleness is unaffected by wall-clock
		// changes.
		lastRefreshedTime = SystemClock.elapsedRealtime();

		setChanged();

		// A null argument is sent as a plain notification rather than a notification carrying
		// null.
		if (arg != null)
		{
			notifyObservers(arg);
		}
		else
		{
			notifyObservers();
		}
	}


	/************************************************************************************
	 **************************************** Types *************************************
	 ***********************************************************************************/

	/** An enum representing the different loading states of a Communication Object. */
	public enum State
	{
		PLACEHOLDER, REFRESHING, LOADED
	}
}
