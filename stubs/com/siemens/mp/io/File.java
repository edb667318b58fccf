package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Siemens phone file API, which no package serves: only the members the project
 * calls. A phone path "D:/rest" is the host file &lt;root&gt;/D/rest, where root is the system
 * property siemens.fs.root (default "disk" in the working directory).
 */
public class File {
    private final Map<Integer, RandomAccessFile> files = new HashMap<Integer, RandomAccessFile>();
    private int lastHandle;

    /** MicroEmulator's class loader serves only the one-argument System.getProperty to a MIDlet. */
    private static String root() {
        String root = System.getProperty("siemens.fs.root");
        return root == null ? "disk" : root;
    }

    private static java.io.File hostFile(String path) {
        int colon = path.indexOf(':');
        return new java.io.File(root(),
                path.substring(0, colon) + path.substring(colon + 1));
    }

    /**
     * Opens the file for reading and writing, creating it if missing; a path ending in '/'
     * creates that folder instead. Returns a handle, or -1 on failure.
     */
    public int open(String path) {
        if (path.endsWith("/")) {
            return hostFile(path).mkdir() ? 0 : -1;
        }
        try {
            this.files.put(++this.lastHandle, new RandomAccessFile(hostFile(path), "rw"));
            return this.lastHandle;
        } catch (IOException e) {
            return -1;
        }
    }

    public int length(int handle) throws IOException {
        return (int) this.files.get(handle).length();
    }

    public int seek(int handle, int position) throws IOException {
        this.files.get(handle).seek(position);
        return position;
    }

    /** Writes at the current position. */
    public int write(int handle, byte[] data, int offset, int length) throws IOException {
        this.files.get(handle).write(data, offset, length);
        return length;
    }

    /** Returns -1 for a handle that is not open. */
    public int close(int handle) throws IOException {
        RandomAccessFile file = this.files.remove(handle);
        if (file == null) {
            return -1;
        }
        file.close();
        return 0;
    }

    public static void delete(String path) throws IOException {
        Files.delete(hostFile(path).toPath());
    }

    /** Plain names in name order, or null when the path is not a folder. */
    public static String[] list(String path) {
        String[] names = hostFile(path).list();
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    public static boolean isDirectory(String path) {
        return hostFile(path).isDirectory();
    }

    public static void rename(String source, String target) throws IOException {
        Files.move(hostFile(source).toPath(), hostFile(target).toPath());
    }

    public static void copy(String source, String target) throws IOException {
        Files.copy(hostFile(source).toPath(), hostFile(target).toPath());
    }

    /** Free bytes on the host disk that holds the root folder. */
    public static long spaceAvailable() {
        return new java.io.File(root()).getAbsoluteFile().getUsableSpace();
    }
}
