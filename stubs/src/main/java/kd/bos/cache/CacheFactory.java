package kd.bos.cache;

import java.io.ByteArrayInputStream;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class CacheFactory {
    public static CacheFactory.CommonCacheFactory getCommonCacheFactory() {
        return null;
    }

    public static class CommonCacheFactory {
        public CacheFactory.TempFileCache getTempFileCache() {
            return null;
        }
    }

    public static class TempFileCache {
        public String saveAsUrl(String p0, ByteArrayInputStream p1, int p2) {
            return null;
        }
    }
}
