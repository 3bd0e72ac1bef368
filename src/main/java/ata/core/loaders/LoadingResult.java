/*
 * Immutable outcome of a loader run: a success flag plus data. success wraps each payload in a new
 * instance. fail returns one shared failure with null data, created on the first call inside a
 * block synchronized on the class and cast to whatever type parameter the caller needs.
 */
package ata.core.loaders;

/**
 * A class to represent the data loaded by
 * subclasses of {@link AbstractModelLoader}
 *
 * @param <D> type of data
 */
public class LoadingResult<D> {
    private static LoadingResult _fail;
    public final boolean isSuccessful;
    public final D data;
    private LoadingResult(boolean isSuccessful, D data) {
        this.isSuccessful = isSuccessful;
        this.data = data;
    }

    public static <D> LoadingResult<D> fail(){
        if(_fail == null){
            synchronized (LoadingResult.class){
                if (_fail == null) {
                    _fail = new LoadingResult<D>(false, null);
                }
            }
        }

        return (LoadingResult<D>) _fail;
    }

    public static <D> LoadingResult<D> success(D data){
        return new LoadingResult<D>(true, data);
    }

    @Override
    public String toString() {
        return "LoadingResult{" +
                "isSuccessful=" + isSuccessful +
                ", data=" + data +
                '}';
    }
}
