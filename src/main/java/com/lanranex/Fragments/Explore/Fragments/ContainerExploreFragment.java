package com.lanranex.Fragments.Explore.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lanranex.Constants.Constants;
import com.lanranex.R;

public class ContainerExploreFragment extends Fragment {

    //Fragments
    private ExploreFragment exploreFragment;
    private SearchExploreFragment searchExploreFragment;
    public FragmentContainerView fragmentContainer;
    private FragmentManager fm;
    private Context ctx;

    //Ubicación
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Boxed so that null means no location has been read yet; callers fall back to 0 in that case.
     */
    public Double latitude;
    public Double longitude;

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    //Registro para la respuesta de activar el ajustes del dispositivo
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // The user turned on location
                    updateUbicationAndInitExploreFragment();   // Solo actualizo la ubicacion y me ubico en ella
                } else {
                    // GPS Desactivado
                    // Levantar el fragments de explorar de todas maneras
                    initFragmentsExplore(latitude != null ? latitude : 0, longitude != null ? longitude : 0);
                }
            });



    public ContainerExploreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = requireActivity();
        // Same manager as the one initFragmentsExplore adds to, so show and hide reach those
        // pages.
        fm = requireActivity().getSupportFragmentManager();
        View view = inflater.inflate(R.layout.fragment_container_explore, container, false);

        fragmentContainer = view.findViewById(R.id.fragmentContainer);

        //Aca deberia verificar la ubicacion y continuar sin ubicacion si se acepta,
        checkLocationPermission();

        return view;
    }

    /**
     * Both pages get the same coordinates. The explore page is added visible and the search page
     * hidden, so switchFragmentExplore only ever toggles visibility. They go into the activity's
     * FragmentManager, though the container id belongs to this fragment's view, replacing any
     * copies left from an earlier view.
     * commitAllowingStateLoss lets this run from async location callbacks even after the
     * activity's state is saved.
     */
    private void initFragmentsExplore(double latitude, double longitude){
        if (exploreFragment != null) {
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .remove(exploreFragment).remove(searchExploreFragment)
                    .commitAllowingStateLoss();
        }
        exploreFragment = new ExploreFragment(ContainerExploreFragment.this, latitude, longitude);
        searchExploreFragment = new SearchExploreFragment(ContainerExploreFragment.this, latitude, longitude);
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, exploreFragment).show(exploreFragment)
                .commitAllowingStateLoss();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, searchExploreFragment)
                .hide(searchExploreFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Both child fragments must already exist, so this is only usable after initFragmentsExplore
     * has run. A value of 1 returns to the explore page; any other value shows search and focuses
     * its input.
     */
    public void switchFragmentExplore(int tipoDesplazamiento){
        if (tipoDesplazamiento == Constants.EXPLORE_MAIN_FRAGMENT){
            fm.beginTransaction().setCustomAnimations(
                            R.anim.fade_in, R.anim.fade_out)
                    .hide(searchExploreFragment)
                    .show(exploreFragment)
                    .commitAllowingStateLoss();
        }else {
            fm.beginTransaction().setCustomAnimations(
                            R.anim.fade_in, R.anim.fade_out)
                    .hide(exploreFragment)
                    .show(searchExploreFragment)
                    .commitAllowingStateLoss();
            searchExploreFragment.setFocusSearchExplore();
        }
    }

    /**
     * Needs exploreFragment to exist, which only happens once a location path has run.
     */
    public void getExploreItemsBySearch(boolean isQuery, boolean isPOI, String query, String place){
        exploreFragment.getExploreItemsByPlaceSearch(isQuery, isPOI, query, place);
    }

    //region PEDIR EL PERMISO DE USAR UBICACION
    //Solicitar permiso de uso de ubicacion al usuario
    public void checkLocationPermission(){
        // Whether or not an explanation is shown, permission requests use request code 2002. The
        // result goes to the activity's permission callback, not back into this method. The dialog
        // is not cancelable, so pressing OK is the only way out and always leads to the request.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            //Inicialmente no muestra la explicacion (Porque es la primera vez que solicitamos el permiso)
            //Pero al cerrar el permiso, la proxima vez que se solicita el permiso, devolvera 'true' y se le mostrara
            //una ventana de explicacion al usuario
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                //Utilizaremos un AlerDialog para brindar una explicación al usuario.

                new AlertDialog.Builder(ctx)
                        .setTitle(getString(R.string.alert_permission_location_title))
                        .setMessage(getString(R.string.alert_permission_location_description))

                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> {

                            //Prompt the user once explanation has been shown
                            //El parametro UniqueIdRequest, es un id unico de nuestra app para identificar nuestros permisos
                            ActivityCompat.requestPermissions(requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2002);
                            //Cuando se completa la solicitud de permiso, se llama al callback onRequestPermissionResult
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            } else {
                // No explanation needed; request the permission
                // Este caso aparecera cuando se abra por primera vez la ventana de solicitud de permiso

                //El parametro UniqueIdRequest, es un id unico de nuestra app para identificar nuestros permisos
                ActivityCompat.requestPermissions(requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2002);
                //Cuando se completa la solicitud de permiso, se llama al callback onRequestPermissionResult
            }
        } else {
            //Permission has already been granted
            //Ubicar al usuario

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
            // Tying the listener to the activity removes it when the activity stops. A null last
            // location sends the user through the location-settings check instead of opening the
            // pages.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(requireActivity(), location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            //asignamos a nuestra latitud y longitud ubicacion del usuario
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            initFragmentsExplore(latitude, longitude);
                        } else {
                            //Si location es null no hay ultima ubicacion conocida,
                            // por ende forzar activar GPS con Google API
                            dialogActivateLocation();
                        }
                    });

        }
    }
    //endregion

    //region PEDIR LA ACTIVACION DEL GPS
    private void dialogActivateLocation() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(ctx);
        // Success means the settings already satisfy a high-accuracy request. The pages are only
        // built if location is also reported present.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener((OnSuccessListener<LocationSettingsResponse>) locationSettingsResponse -> {
            // Si se llega al evento onSuscces, significa que el GPS ya está activo
            if (locationSettingsResponse.getLocationSettingsStates() != null &&
                    locationSettingsResponse.getLocationSettingsStates().isLocationPresent()) {
                updateUbicationAndInitExploreFragment();   // Solo actualizo la ubicacion y me ubico en ella
            }
        });

        // Only a resolvable failure shows the system dialog, whose answer arrives in
        // resultHandlerGPS. On any other failure the pages open with the fallback coordinates.
        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                // Intentar resolverlo // Si el GPS NO está activado cae acá
                IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(((ResolvableApiException) e).getResolution()).build();
                resultHandlerGPS.launch(intentSenderRequest);
            } else {
                initFragmentsExplore(latitude != null ? latitude : 0, longitude != null ? longitude : 0);
            }
        });
    }
    //endregion

    //region TOMAR LA UBICACION ACTUAL DEL USUARIO
    @SuppressLint("MissingPermission")
    private void updateUbicationAndInitExploreFragment(){
        // me llegue hasta aquí, es porque el GPS está encendido

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        fusedLocationClient.getLastLocation().addOnSuccessListener(requireActivity(), location -> {
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                // Levantar el fragments de explorar, ya que se obtuvo ubicación
                initFragmentsExplore(latitude, longitude);
            }else{
                // No hay ultima ubicacion conocida: pedir actualizaciones de ubicacion
                // mediante un callback, que en onLocationResult recibe la ubicacion
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Asks for a fix every 100 ms until one arrives.
                locationRequest.setInterval(100);
                // Stops updates after the first non-null fix, so the explore pages are normally
                // created only once from this path.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationCallback != this) return;
                        for (Location location : locationResult.getLocations()) {
                            if (location != null){
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();

                                // Levantar el fragments de explorar, ya que se obtuvo ubicación
                                initFragmentsExplore(latitude, longitude);

                                // Detener las actualización en tiempo real de la ubicación
                                fusedLocationClient.removeLocationUpdates(locationCallback);
                                locationCallback = null;
                                return;
                            }
                        }
                    }
                };

                // Uses the main looper so the callback, and the fragment transactions it starts,
                // run on the UI thread.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            }
        });
    }
    //endregion

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    public void scrollToTop(){
        // exploreFragment stays null until a location path has created the pages.
        if (exploreFragment != null){
            exploreFragment.scrollToTop();
        }
    }
}
