/*
 * Collects upload and download TCClass objects in two lists, each guarded by its own lock. The
 * getters return copies taken under that lock, so a caller can iterate a result while other
 * threads keep adding, and later additions do not show in it.
 */
package com.braritro.powerpro.gateway.tc.model;

import java.util.ArrayList;

public class FlowClasses {

    private ArrayList<TCClass> uploadClasses = new ArrayList<TCClass>();
    private ArrayList<TCClass> downloadClasses = new ArrayList<TCClass>();

    public void addDownloadClass(TCClass downloadClass) {
        synchronized (downloadClasses) {
            this.downloadClasses.add(downloadClass);
        }
    }

    public void addUploadClass(TCClass uploadClass) {
        synchronized (uploadClasses) {
            this.uploadClasses.add(uploadClass);
        }
    }

    public ArrayList<TCClass> getDownloadClasses() {
        synchronized (downloadClasses) {
            return new ArrayList<TCClass>(downloadClasses);
        }
    }

    public ArrayList<TCClass> getUploadClasses() {
        synchronized (uploadClasses) {
            return new ArrayList<TCClass>(uploadClasses);
        }
    }

}
