/*
 * Declares how a loader turns a model, a target width and height, and options into LoadData, which
 * pairs a source key with the fetcher that loads it.
 */
package unnamed;

import androidx.annotation.NonNull;

/**
 * Turns a model into the data a fetcher loads.
 */
public interface ModelLoader<Model, Data> {

    class LoadData<Data> {
        public final Object sourceKey;
        public final DataFetcher<Data> fetcher;

        public LoadData(@NonNull Object sourceKey, @NonNull DataFetcher<Data> fetcher) {
            // Both arguments are checked here, so a null key or fetcher throws
            // NullPointerException when LoadData is built.
            this.sourceKey = Preconditions.checkNotNull(sourceKey);
            this.fetcher = Preconditions.checkNotNull(fetcher);
        }
    }

    LoadData<Data> buildLoadData(@NonNull Model model, int width, int height, @NonNull Options options);

    boolean handles(@NonNull Model model);
}
