/*
 * Contract for loading one model's data: loadData hands the result to the callback, and
 * getDataSource tells whether it came from local or remote.
 */
package unnamed;

import androidx.annotation.NonNull;

/**
 * Loads the data of one model and hands it to a callback.
 */
public interface DataFetcher<T> {

    interface DataCallback<T> {
        void onDataReady(T data);
    }

    @NonNull
    Class<T> getDataClass();

    void loadData(@NonNull Priority priority, @NonNull DataCallback<? super T> callback);

    void cleanup();

    void cancel();

    @NonNull
    DataSource getDataSource();
}
