// Stand-in for the Play In-App Review library (com.google.android.play.core), which no registry
// here serves: only the members the app calls.
package com.google.android.play.core.review;

/** The ticket a review flow is launched with. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
