package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the platform's cache factory: only the temporary file cache, which keeps a file in a
 * temporary folder of the local disk and gives its file URL for download.
 */
public class CacheFactory {
    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    public static CacheFactory.CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public static class CommonCacheFactory {
        private final TempFileCache tempFileCache = new TempFileCache();

        public CacheFactory.TempFileCache getTempFileCache() {
            return tempFileCache;
        }
    }

    public static class TempFileCache {
        /**
         * Saves the content as a file of that name (in a folder of its own, so that equal names do
         * not collide) and returns its URL. The files are removed when the program ends, whatever the
         * timeout.
         */
        public String saveAsUrl(String fileName, ByteArrayInputStream content, int timeoutSeconds) {
            try {
                Path folder = Files.createTempDirectory("kd-tempfile");
                Path file = folder.resolve(fileName);
                Files.copy(content, file);
                folder.toFile().deleteOnExit();
                file.toFile().deleteOnExit();
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
