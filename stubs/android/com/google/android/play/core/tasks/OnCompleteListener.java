// Stand-in for the Play In-App Review library (com.google.android.play.core), which no registry
// here serves: only the members the app calls.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
