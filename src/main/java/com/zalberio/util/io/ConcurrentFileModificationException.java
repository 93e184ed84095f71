/*
 * ConcurrentModificationException that also carries the File it concerns, so handlers can tell
 * which file changed.
 */
package com.zalberio.util.io;

import java.io.File;
import java.util.ConcurrentModificationException;

public class ConcurrentFileModificationException extends ConcurrentModificationException {

    private File file = null;

    public ConcurrentFileModificationException(String message, File file) {
        super(message);
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }
}
