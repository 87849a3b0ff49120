/*
 * Adapts a raw byte array into a chosen data type through a pluggable converter, with ready-made
 * factories for ByteBuffer and InputStream output. A factory builds the loader. buildLoadData
 * pairs a key built from the array with a fetcher, and the fetcher runs the conversion when asked
 * to load.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteArrayLoader<Data> implements ModelLoader<byte[], Data> {

  /**
   * Shared with every fetcher this loader creates; it fixes both the output type and how the bytes
   * become it.
   */
  public final Converter<Data> converter;

  public interface Converter<Data> {
    Class<Data> getDataClass();
    Data convert(byte[] model);
  }

  public static class ByteBufferFactory implements ModelLoaderFactory<byte[], ByteBuffer> {
    @NonNull
    @Override
    public ModelLoader<byte[], ByteBuffer> build(@NonNull Registry registry) {
      return new ByteArrayLoader<>(
          new Converter<ByteBuffer>() {
            @Override
            public Class<ByteBuffer> getDataClass() {
              return ByteBuffer.class;
            }

            @Override
            public ByteBuffer convert(byte[] model) {
              // Wraps without copying, so later writes to the array show through the buffer.
              return ByteBuffer.wrap(model);
            }
          });
    }
  }

  public static class InputStreamFactory implements ModelLoaderFactory<byte[], InputStream> {
    @NonNull
    @Override
    public ModelLoader<byte[], InputStream> build(@NonNull Registry registry) {
      return new ByteArrayLoader<>(
          new Converter<InputStream>() {
            @Override
            public Class<InputStream> getDataClass() {
              return InputStream.class;
            }

            @Override
            public InputStream convert(byte[] model) {
              // Reads straight from the caller's array rather than a copy.
              return new ByteArrayInputStream(model);
            }
          });
    }
  }

  public ByteArrayLoader(Converter<Data> converter) {
    this.converter = converter;
  }

  @Override
  public LoadData<Data> buildLoadData(
      @NonNull byte[] model, int width, int height, @NonNull Options options) {
    // Width, height and options are not used; the key and the fetcher are both built from the
    // array alone.
    return new LoadData<>(new ByteArrayStream(model), new ByteArrayFetcher<>(model, converter));
  }

  @Override
  public boolean handles(@NonNull byte[] model) {
    // Accepts every array, including an empty one.
    return true;
  }

  public static class ByteArrayFetcher<Data> implements DataFetcher<Data> {
    public final byte[] data;
    public final Converter<Data> converter;

    public ByteArrayFetcher(byte[] data, Converter<Data> converter) {
      this.data = data;
      this.converter = converter;
    }

    @NonNull
    @Override
    public Class<Data> getDataClass() {
      return converter.getDataClass();
    }

    @Override
    public void loadData(@NonNull Priority priority,
        @NonNull DataCallback<? super Data> callback) {
      // Converts on the calling thread and delivers the result straight away, so no work is left
      // pending for cancel or cleanup.
      callback.onDataReady(converter.convert(data));
    }

    @Override
    public void cleanup() {
      // do nothing.
    }

    @Override
    public void cancel() {
      // do nothing.
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
      // The bytes are already in memory, so the source is reported as local.
      return DataSource.LOCAL;
    }
  }
}
