// Stand-in for Google Play services on the device (the Play Store's in-app review service), test code:
// a Robolectric shadow of Play Core's ReviewManagerFactory.
package playservices;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands back Play Core's own fake review manager: the flow is offered and ends as a finished review. */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
