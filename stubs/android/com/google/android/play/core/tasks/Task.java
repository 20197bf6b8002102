// Stand-in for the Play In-App Review library (com.google.android.play.core), which no registry
// here serves: only the members the app calls.
package com.google.android.play.core.tasks;

/** A finished task: listeners added to it are called at once. */
public abstract class Task<ResultT> {
    public abstract boolean isSuccessful();

    public abstract ResultT getResult();

    public abstract Exception getException();

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (isSuccessful())
            listener.onSuccess(getResult());
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful())
            listener.onFailure(getException());
        return this;
    }
}
