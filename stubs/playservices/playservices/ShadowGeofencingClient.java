// Stand-in for Google Play services on the device (its geofencing), test code: a Robolectric shadow of
// play-services-location's GeofencingClient. The fences are watched against the fixes of Robolectric's
// simulated location manager, and a transition is sent through the app's PendingIntent as Play services
// sends it, so GeofencingEvent.fromIntent reads it.
package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the fences added through the client and reports each fix that enters or leaves one. */
@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {

    // The extras GeofencingEvent.fromIntent reads.
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    private static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    @RealObject
    private GeofencingClient client;

    /** The device's fences, by request id. */
    private final Map<String, Fence> fences = new LinkedHashMap<>();

    /** Every fix the device gets (the passive provider hears them all). */
    private LocationListener fixes;

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = client.getApplicationContext().getSystemService(LocationManager.class);
        if (fixes == null) {
            fixes = this::onFix;
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, fixes, Looper.getMainLooper());
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        for (Geofence geofence : request.getGeofences()) {
            Fence fence = new Fence(geofence, pendingIntent);
            fences.put(geofence.getRequestId(), fence);
            if (last == null) continue;
            fence.inside = fence.contains(last);
            // A device already inside a fence that asks for the initial enter hears it at once.
            if (fence.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                send(fence, Geofence.GEOFENCE_TRANSITION_ENTER, last);
            }
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        fences.keySet().removeAll(geofenceRequestIds);
        return Tasks.forResult(null);
    }

    private void onFix(Location fix) {
        for (Fence fence : new ArrayList<>(fences.values())) {
            boolean wasInside = fence.inside;
            fence.inside = fence.contains(fix);
            if (fence.inside != wasInside) {
                send(fence, fence.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, fix);
            }
        }
    }

    /** Sends the transition, when the fence asked for it, through the app's PendingIntent. */
    private void send(Fence fence, int transition, Location fix) {
        if ((fence.transitions & transition) == 0) return;
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(fence.parcel);
        Intent event = new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_GEOFENCE_LIST, geofences)
                .putExtra(EXTRA_TRIGGERING_LOCATION, fix);
        Context context = client.getApplicationContext();
        try {
            fence.pendingIntent.send(context, 0, event);
        } catch (PendingIntent.CanceledException e) {
            // The app cancelled its PendingIntent: nobody hears the transition.
        }
    }

    /** A circular fence, read back from the bytes the geofence writes to a parcel (as the event carries it). */
    private static final class Fence {
        final PendingIntent pendingIntent;
        final byte[] parcel;
        double latitude, longitude;
        float radius;
        int transitions;
        /** Whether the last fix was inside (not before the first fix). */
        boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            Parcel p = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(p, 0);
            parcel = p.marshall();
            p.setDataPosition(0);
            // The geofence's fields: 4 latitude, 5 longitude, 6 radius in metres, 7 transition types.
            int end = SafeParcelReader.validateObjectHeader(p);
            while (p.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(p);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 4: latitude = SafeParcelReader.readDouble(p, header); break;
                    case 5: longitude = SafeParcelReader.readDouble(p, header); break;
                    case 6: radius = SafeParcelReader.readFloat(p, header); break;
                    case 7: transitions = SafeParcelReader.readInt(p, header); break;
                    default: SafeParcelReader.skipUnknownField(p, header);
                }
            }
            p.recycle();
        }

        boolean contains(Location fix) {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, fix.getLatitude(), fix.getLongitude(), distance);
            return distance[0] <= radius;
        }
    }
}
