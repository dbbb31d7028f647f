/*
 * Stores each key as valueCount files "<key>.<i>" in the folder, tracking their total bytes and an
 * access-ordered map that iterates least recently used first. Writers get an Editor that fills
 * "<key>.<i>.tmp" files. Commit renames them in, recounts the size and evicts the eldest entries
 * while the total exceeds maxSize, telling the listener each key. The journal is read only by open
 * and written only by flush, so commits and evictions since the last flush are not in it.
 */
package sdk.core.common.util.cache.disk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Small LRU cache of files in one folder, limited in bytes. A journal in the folder records the
 * version and the entries, least recently used first; opened with another version it starts empty.
 */
public class DiskCache {

    private static final String JOURNAL = "journal";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * accessOrder true: get, put and commit move a key to the end, so the iterator's first entry
     * is the eviction candidate.
     */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys with an open Editor; edit returns null for a key already in here.
     */
    private final Set<String> editing = new HashSet<>();
    private final String header;
    private long size;
    private boolean closed;
    private EntryRemovedListener listener;

    private DiskCache(File directory, int version, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        // Version and valueCount both count: version 1 with 2 values writes "1 2", and a journal
        // with any other first line is discarded.
        this.header = version + " " + valueCount;
    }

    public static DiskCache open(File directory, int version, int valueCount, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskCache cache = new DiskCache(directory, version, valueCount, maxSize);
        File journal = new File(directory, JOURNAL);
        if (journal.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(journal))) {
                boolean sameVersion = cache.header.equals(reader.readLine());
                for (String key = reader.readLine(); key != null; key = reader.readLine()) {
                    if (sameVersion) {
                        // Sizes come from the files now on disk, with 0 for any missing file.
                        cache.entries.put(key, cache.entryLength(key));
                        cache.size += cache.entries.get(key);
                    } else {
                        // Keys of a journal with another header lose their files and are not
                        // loaded.
                        cache.deleteFiles(key);
                    }
                }
            }
        }
        // Rewrites the journal with the current header, so a cache opened over a mismatched
        // journal starts with an empty one.
        cache.flush();
        return cache;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public void setEntryRemovedListener(EntryRemovedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the key is absent.
     */
    public synchronized Snapshot get(String key) throws IOException {
        // entries.get also marks the key as most recently used.
        if (entries.get(key) == null) {
            return null;
        }
        return new Snapshot(key);
    }

    /**
     * Returns null while the key is being edited.
     */
    public synchronized Editor edit(String key) throws IOException {
        if (closed) {
            throw new IllegalStateException("cache is closed");
        }
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    public synchronized void flush() throws IOException {
        if (closed) {
            return;
        }
        try (Writer writer = new FileWriter(new File(directory, JOURNAL))) {
            writer.write(header + "\n");
            for (String key : entries.keySet()) {
                writer.write(key + "\n");
            }
        }
    }

    /**
     * Closes the cache and removes its folder.
     */
    public synchronized void delete() throws IOException {
        // Marked closed first, so later flush calls return at once and edit throws.
        closed = true;
        entries.clear();
        size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (!directory.delete() && directory.exists()) {
            throw new IOException("cannot delete " + directory);
        }
    }

    private synchronized void commit(String key) throws IOException {
        // The key leaves the editing set before the renames, so it can be edited again even if a
        // rename throws.
        editing.remove(key);
        for (int i = 0; i < valueCount; i++) {
            File tmp = new File(directory, key + "." + i + ".tmp");
            // An index with no .tmp file keeps its previous file, so an Editor may replace only
            // some of the values.
            if (tmp.exists() && !tmp.renameTo(new File(directory, key + "." + i))) {
                throw new IOException("cannot commit " + key);
            }
        }
        Long old = entries.put(key, entryLength(key));
        // Size moves by the difference from the old length, e.g. replacing a 100 KB entry with 120
        // KB adds 20 KB.
        size += entries.get(key) - (old == null ? 0 : old);
        Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
        // Evicts from the least recently used end: with maxSize 250 KB and 100 KB entries, the
        // third commit reaches 300 KB and evicts the eldest, leaving 200 KB. The just-committed
        // key is last, so it goes only after every older entry.
        while (size > maxSize && eldest.hasNext()) {
            Map.Entry<String, Long> entry = eldest.next();
            eldest.remove();
            size -= entry.getValue();
            deleteFiles(entry.getKey());
            if (listener != null) {
                listener.onEntryRemoved(entry.getKey());
            }
        }
    }

    private long entryLength(String key) {
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            length += new File(directory, key + "." + i).length();
        }
        return length;
    }

    private void deleteFiles(String key) {
        for (int i = 0; i < valueCount; i++) {
            new File(directory, key + "." + i).delete();
        }
    }

    public class Snapshot {
        private final String key;

        private Snapshot(String key) {
            this.key = key;
        }

        public InputStream getInputStream(int index) throws IOException {
            return new FileInputStream(new File(directory, key + "." + index));
        }
    }

    public class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Writes go to a .tmp file, so readers keep seeing the committed file until commit.
            return new FileOutputStream(new File(directory, key + "." + index + ".tmp"));
        }

        public void commit() throws IOException {
            DiskCache.this.commit(key);
        }
    }
}
