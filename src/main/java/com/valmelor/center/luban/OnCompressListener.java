/*
 * Callbacks for a job's start, its result file, or its failure.
 */
package com.valmelor.center.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
