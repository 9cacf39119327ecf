/*
 * Shows one section of a point of interest inside a tab: its description, a link that toggles
 * between original and translated text, a link to the section's web source, and a control that
 * loads, plays or pauses the section's audio. The argument constructor supplies the section data,
 * which onCreateView then binds to views. The host must be PoiDetailsActivity, because the
 * fragment casts to it and drives its audio player, audio panel and translation loading directly.
 * Every click handler shares one timestamp, so an accepted tap on any control blocks the others
 * for a second. Audio uses the section's cached URL when one exists; otherwise getSectionAudio
 * asks the server to generate it and stores the returned URL back on the section.
 */
package com.lanranex.Fragments.POIDetails.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanranex.Activities.General.WebViewActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.POIDetails.Models.PoiSection;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiDetailsTabInfoFragment extends Fragment {
    /**
     * Minimum gap, in milliseconds, between accepted taps. Each click handler compares it against
     * the difference between elapsedRealtime readings.
     */
    private final Integer delayClick = 1000;
    private String idPoi;
    private String languageSelected;
    public LinearLayout layoutParent;
    private LinearLayout linearLayoutEditedBy;
    public ImageButton buttonOpenAudio;
    /**
     * Time of the last accepted tap, shared by the translate, edited-by and audio handlers. With a
     * translate tap at 5000 ms, an audio tap at 5600 ms is ignored (600 < 1000), but one at 6000
     * ms is accepted.
     */
    private long mLastClickTime = 0;
    private PoiDetailsActivity parentActivity;
    private PoiSection poiSection;
    private LinearLayout progressBarTranslation;
    /**
     * Chooses between the translated and original audio URLs and sets the translate link's label.
     * It is flipped at the end of every accepted translate tap.
     */
    private boolean showingTranslation;
    private TextView textViewDescription;
    private TextView textViewTranslate;
    /**
     * Tab position, kept one-based, that is attached to translate analytics events.
     */
    private int positionTab = 0;
    private LottieAnimationView progressLottie;

    /**
     * This constructor leaves every field unset, and onCreateView reads poiSection. The view can
     * therefore only be built once the argument constructor has supplied the section.
     */
    public PoiDetailsTabInfoFragment() {
    }

    public PoiDetailsTabInfoFragment(PoiSection poiSections, String idPoi, String language, boolean showingTranslation, int positionTabPoi) {
        this.poiSection = poiSections;
        this.idPoi = idPoi;
        this.languageSelected = language;
        this.showingTranslation = showingTranslation;
        // Tab index 0 is stored, and later logged, as 1.
        this.positionTab = positionTabPoi + 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View root = inflater.inflate(R.layout.fragment_poi_details_tab_info, container, false);
        // Throws ClassCastException if the host activity is not PoiDetailsActivity. The rest of
        // the fragment relies on that activity's public fields and methods.
        this.parentActivity = (PoiDetailsActivity) requireActivity();
        NestedScrollView nestedScrollView = root.findViewById(R.id.nestedScrollView);
        // Type 4 is LayoutTransition.CHANGING, so size changes of children, such as the
        // description expanding, are animated. Parent hierarchy animation is turned off so the
        // scroll view's ancestors are not animated as well.
        nestedScrollView.getLayoutTransition().enableTransitionType(4);
        nestedScrollView.getLayoutTransition().setAnimateParentHierarchy(false);
        this.linearLayoutEditedBy = root.findViewById(R.id.linearLayoutEditedBy);
        this.layoutParent = root.findViewById(R.id.layoutParent);
        LayoutTransition layoutTransition = this.layoutParent.getLayoutTransition();
        layoutTransition.enableTransitionType(4);
        // After each layout change animation ends, the edited-by row is switched from INVISIBLE
        // (4) to VISIBLE (0). It therefore appears only once the description has settled.
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {

            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int type) {
            }

            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int type) {
                if (PoiDetailsTabInfoFragment.this.linearLayoutEditedBy.getVisibility() == 4) {
                    PoiDetailsTabInfoFragment.this.linearLayoutEditedBy.setVisibility(0);
                }
            }
        });
        // Each newline becomes a double HTML break so that Html.fromHtml renders separate
        // paragraphs. The section object itself is changed, so later code sees the converted text;
        // getSectionAudio strips these tags again before sending.
        this.poiSection.setDescription(this.poiSection.getDescription().replace("\n", "<br><br>"));
        this.textViewDescription = root.findViewById(R.id.textViewDescription);
        this.textViewDescription.setText(this.poiSection.getDescription());
        // Resizing is posted so it runs after layout, when getLineCount gives a real value.
        this.textViewDescription.post(new Runnable() {

            public final void run() {
                PoiDetailsTabInfoFragment.resizeDescription(PoiDetailsTabInfoFragment.this);
            }
        });
        this.textViewTranslate = root.findViewById(R.id.textViewTranslate);
        this.progressBarTranslation = root.findViewById(R.id.progressBarTranslation);
        this.progressLottie = root.findViewById(R.id.progressLottie);
        // Sets the translate link to GONE (8) when any of the POI's languages matches the device's
        // translatable language. Null entries in the list are skipped.
        for (int i = 0; i < this.parentActivity.languagesPOIS.size(); i++) {
            if (this.parentActivity.languagesPOIS.get(i) != null && this.parentActivity.languagesPOIS.get(i).getLanguagesISO().equals(Tools.getDeviceTranslatableLanguage())) {
                this.textViewTranslate.setVisibility(8);
            }
        }
        // The label matches the starting state: "show original" when a translation is already
        // shown, otherwise "translate to" followed by the device display language.
        if (this.showingTranslation) {
            this.textViewTranslate.setText(getString(R.string.show_original_text));
        } else {
            this.textViewTranslate.setText(getString(R.string.translate_to, Tools.getDeviceDisplayLanguage()));
        }
        this.textViewTranslate.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                PoiDetailsTabInfoFragment.onClickTranslate(PoiDetailsTabInfoFragment.this, view);
            }
        });
        TextView textViewEditedBy = root.findViewById(R.id.textViewEditedBy);
        textViewEditedBy.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the section's source URL in WebViewActivity, passing type WEB and the POI
                // id, then logs two analytics events. Taps within the shared one-second window are
                // ignored.
                if (SystemClock.elapsedRealtime() - PoiDetailsTabInfoFragment.this.mLastClickTime >= PoiDetailsTabInfoFragment.this.delayClick.intValue()) {
                    PoiDetailsTabInfoFragment.this.mLastClickTime = SystemClock.elapsedRealtime();
                    Intent intent = new Intent(PoiDetailsTabInfoFragment.this.parentActivity, WebViewActivity.class);
                    intent.putExtra("URL", PoiDetailsTabInfoFragment.this.poiSection.getUrl());
                    intent.putExtra("type", "WEB");
                    intent.putExtra("idPoi", PoiDetailsTabInfoFragment.this.idPoi);
                    PoiDetailsTabInfoFragment.this.startActivity(intent);
                    Tools.logFirebaseEvent(PoiDetailsTabInfoFragment.this.parentActivity, new String[]{"type"}, new String[]{"open wikipedia url"}, "select_action");
                    Tools.logFirebaseEvent(PoiDetailsTabInfoFragment.this.parentActivity, new String[]{"to"}, new String[]{"webview poi"}, "open");
                }
            }
        });
        this.buttonOpenAudio = root.findViewById(R.id.buttonOpenAudio);
        LinearLayout linearLayoutOpenAudio = root.findViewById(R.id.linearLayoutOpenAudio);
        // A single listener serves both the audio row and the audio button, so both behave
        // identically and share the debounce.
        View.OnClickListener onClickListenerOpenAudio = new View.OnClickListener() {

            public void onClick(View v) {
                String mediaURL;
                if (SystemClock.elapsedRealtime() - PoiDetailsTabInfoFragment.this.mLastClickTime >= PoiDetailsTabInfoFragment.this.delayClick.intValue()) {
                    PoiDetailsTabInfoFragment.this.mLastClickTime = SystemClock.elapsedRealtime();
                    if (PoiDetailsTabInfoFragment.this.showingTranslation) {
                        mediaURL = PoiDetailsTabInfoFragment.this.poiSection.getAudioTranslated();
                    } else {
                        mediaURL = PoiDetailsTabInfoFragment.this.poiSection.getAudio();
                    }
                    // Audio is loaded afresh when there is no URL, when the URL differs from the
                    // one the activity has loaded, or whenever the translation is showing.
                    // Otherwise the audio already loaded only toggles between play and pause.
                    if (mediaURL == null || mediaURL.isEmpty() || !PoiDetailsTabInfoFragment.this.parentActivity.currentSectionAudioLoadedUrl.equals(mediaURL) || PoiDetailsTabInfoFragment.this.showingTranslation) {
                        PoiDetailsTabInfoFragment.this.parentActivity.layoutLoadingAudio(true);
                        PoiDetailsTabInfoFragment.this.parentActivity.progressBarAudio.setVisibility(0);
                        // With no cached URL, the server is asked to generate the audio. With a
                        // URL, the activity loads it directly.
                        if (mediaURL == null || mediaURL.isEmpty()) {
                            PoiDetailsTabInfoFragment.this.getSectionAudio();
                        } else {
                            PoiDetailsTabInfoFragment.this.parentActivity.loadSectionAudio(mediaURL);
                        }
                        Tools.logFirebaseEvent(PoiDetailsTabInfoFragment.this.parentActivity, new String[]{"type"}, new String[]{"load poi audio"}, "select_action");
                    } else {
                        PoiDetailsTabInfoFragment.this.parentActivity.updateAudioTabButtons();
                        if (!PoiDetailsTabInfoFragment.this.parentActivity.mediaPlayerAudio.isPlaying()) {
                            PoiDetailsTabInfoFragment.this.parentActivity.mediaPlayerAudio.start();
                            // The seek-time updater starts 100 ms after playback resumes. Pausing
                            // removes the updater so it stops ticking while audio is idle.
                            PoiDetailsTabInfoFragment.this.parentActivity.handlerAudio.postDelayed(PoiDetailsTabInfoFragment.this.parentActivity.updateSeekTime, 100);
                            PoiDetailsTabInfoFragment.this.parentActivity.imageViewPlayAudio.setImageDrawable(ContextCompat.getDrawable(PoiDetailsTabInfoFragment.this.parentActivity, R.drawable.ic_poi_audio_pause));
                        } else {
                            PoiDetailsTabInfoFragment.this.parentActivity.mediaPlayerAudio.pause();
                            PoiDetailsTabInfoFragment.this.parentActivity.handlerAudio.removeCallbacks(PoiDetailsTabInfoFragment.this.parentActivity.updateSeekTime);
                            PoiDetailsTabInfoFragment.this.parentActivity.imageViewPlayAudio.setImageDrawable(ContextCompat.getDrawable(PoiDetailsTabInfoFragment.this.parentActivity, R.drawable.ic_poi_audio_play));
                        }
                    }
                    // If the audio panel is INVISIBLE, it slides to translationY 0 and fades to
                    // alpha 1 over 200 ms. It becomes visible when the animation starts, so the
                    // whole slide is seen. This undoes the hide animation in getSectionAudio.
                    if (PoiDetailsTabInfoFragment.this.parentActivity.constraintLayoutAudio.getVisibility() == 4) {
                        PoiDetailsTabInfoFragment.this.parentActivity.constraintLayoutAudio.animate().setDuration(200).translationY(0.0f).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1.0f).setListener(new AnimatorListenerAdapter() {

                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                PoiDetailsTabInfoFragment.this.parentActivity.constraintLayoutAudio.setVisibility(0);
                            }
                        });
                    }
                }
            }
        };
        linearLayoutOpenAudio.setOnClickListener(onClickListenerOpenAudio);
        this.buttonOpenAudio.setOnClickListener(onClickListenerOpenAudio);
        checkGoogleTranslationActive();
        return root;
    }

    // Collapses long descriptions behind a "view more" link once the text has been laid out.
    private static void resizeDescription(PoiDetailsTabInfoFragment poiDetailsTabInfoFragment) {
        // The line limit is lifted first so that getLineCount measures the full text. For example,
        // a 6-line description goes to Tools.makeTextViewResizable with a limit of 4 and the
        // view-more label. A 4-line description is only rendered from HTML.
        poiDetailsTabInfoFragment.textViewDescription.setMaxLines(Integer.MAX_VALUE);
        if (poiDetailsTabInfoFragment.textViewDescription.getLineCount() > 4) {
            Tools.makeTextViewResizable(poiDetailsTabInfoFragment.textViewDescription, poiDetailsTabInfoFragment.poiSection.getDescription(), 4, poiDetailsTabInfoFragment.getString(R.string.description_view_more), true, poiDetailsTabInfoFragment.parentActivity, true, 4);
        } else {
            poiDetailsTabInfoFragment.textViewDescription.setText(Html.fromHtml(poiDetailsTabInfoFragment.poiSection.getDescription()));
        }
    }

    /**
     * Stops any playing audio first, because it belongs to the text being replaced. It then shows
     * the loading animation and asks the activity either to fetch the translation or to restore
     * the original language. Finally it flips showingTranslation, so the next audio tap picks the
     * other mode's URL.
     */
    private static void onClickTranslate(PoiDetailsTabInfoFragment poiDetailsTabInfoFragment, View v) {
        if (SystemClock.elapsedRealtime() - poiDetailsTabInfoFragment.mLastClickTime >= poiDetailsTabInfoFragment.delayClick.intValue()) {
            poiDetailsTabInfoFragment.mLastClickTime = SystemClock.elapsedRealtime();
            poiDetailsTabInfoFragment.parentActivity.stopAudio(true);
            if (!poiDetailsTabInfoFragment.showingTranslation) {
                poiDetailsTabInfoFragment.progressLottie.playAnimation();
                poiDetailsTabInfoFragment.progressBarTranslation.setVisibility(0);
                poiDetailsTabInfoFragment.parentActivity.getPoiTranslation();
                // The event carries the device language and the one-based tab position.
                Tools.logFirebaseEvent(poiDetailsTabInfoFragment.parentActivity, new String[]{"type"}, new String[]{"translate poi " + Constants.DEVICE_LANGUAGE}, "select_action", null, null, String.valueOf(poiDetailsTabInfoFragment.positionTab));
            } else {
                poiDetailsTabInfoFragment.progressLottie.playAnimation();
                poiDetailsTabInfoFragment.progressBarTranslation.setVisibility(0);
                poiDetailsTabInfoFragment.parentActivity.setLanguageTranslatedFrom();
                Tools.logFirebaseEvent(poiDetailsTabInfoFragment.parentActivity, new String[]{"type"}, new String[]{"show original text poi"}, "select_action", null, null, String.valueOf(poiDetailsTabInfoFragment.positionTab));
            }
            poiDetailsTabInfoFragment.showingTranslation = !poiDetailsTabInfoFragment.showingTranslation;
        }
    }

    /**
     * Sends an empty body. Response code 101 hides the translate link, 500 shows a server error
     * toast, and other codes change nothing. Network errors also show the server error toast,
     * while unparseable JSON is only printed.
     */
    public void checkGoogleTranslationActive() {
        try {
            JSONObject jsonBody = new JSONObject();
            // Volley method 1 is POST. The request goes through the app's shared request queue.
            ApiRequestQueue.getInstance(this.parentActivity).addToRequestQueue(new VolleyMultipartRequest(1, "https://api.service.example/v19/misc/checkGoogleTranslateActive.php", jsonBody, new Response.Listener<NetworkResponse>() {

                public void onResponse(NetworkResponse response) {
                    try {
                        int rc = new JSONObject(new String(response.data)).getInt("rc");
                        if (rc == 101) {
                            PoiDetailsTabInfoFragment.this.textViewTranslate.setVisibility(8);
                        } else if (rc == 500) {
                            Toast.makeText(PoiDetailsTabInfoFragment.this.parentActivity, PoiDetailsTabInfoFragment.this.parentActivity.getString(R.string.server_error), 0).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(PoiDetailsTabInfoFragment.this.parentActivity, PoiDetailsTabInfoFragment.this.parentActivity.getString(R.string.server_error), 0).show();
                }
            }) {
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests generated audio for this section's title and description in the selected language.
     * It is reached only from the audio handler when the current mode has no cached URL.
     */
    private void getSectionAudio() {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idPoi", this.idPoi);
            // The selected language code gets an "-ES" suffix, so "en" is sent as "en-ES".
            jsonBody.put("lang", this.languageSelected + "-ES");
            // Tags are removed with a regex that deletes everything from < to the next >. For
            // example, "<b>Hi</b><br><br>there" becomes "Hithere". The result is then URL-encoded
            // as UTF-8.
            jsonBody.put("section", URLEncoder.encode(this.poiSection.getTitle().replaceAll("<[^>]*>", ""), "UTF-8"));
            jsonBody.put("text", URLEncoder.encode(this.poiSection.getDescription().replaceAll("<[^>]*>", ""), "UTF-8"));
            ApiRequestQueue.getInstance(this.parentActivity).addToRequestQueue(new VolleyMultipartRequest(1, "https://api.service.example/v19/places/getPoiAudio.php", jsonBody, new Response.Listener<NetworkResponse>() {

                public void onResponse(NetworkResponse response) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.data));
                        int rc = jsonObject.getInt("rc");
                        // On code 100, the returned URL is cached in the slot for the current
                        // mode, translated or original. Later taps in that mode then skip this
                        // request, and the URL is handed to the activity for playback.
                        if (rc == 100) {
                            String audio = jsonObject.getString("data");
                            if (PoiDetailsTabInfoFragment.this.showingTranslation) {
                                PoiDetailsTabInfoFragment.this.poiSection.setAudioTranslated(audio);
                            } else {
                                PoiDetailsTabInfoFragment.this.poiSection.setAudio(audio);
                            }
                            PoiDetailsTabInfoFragment.this.parentActivity.loadSectionAudio(audio);
                        } else if (rc == 101) {
                            PoiDetailsTabInfoFragment.this.parentActivity.constraintLayoutAudio.animate().setDuration(200).translationY(PoiDetailsTabInfoFragment.this.parentActivity.constraintLayoutAudio.getHeight()).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0.0f).setListener(new AnimatorListenerAdapter() {

                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    PoiDetailsTabInfoFragment.this.parentActivity.constraintLayoutAudio.setVisibility(4);
                                }
                            });
                            Toast.makeText(PoiDetailsTabInfoFragment.this.parentActivity, PoiDetailsTabInfoFragment.this.parentActivity.getString(R.string.cant_load_audio), 0).show();
                        }
                    } catch (JSONException e) {
                        // A malformed response clears the activity's loading layout and progress
                        // bar, then shows the can't-load-audio toast.
                        e.printStackTrace();
                        PoiDetailsTabInfoFragment.this.parentActivity.layoutLoadingAudio(false);
                        PoiDetailsTabInfoFragment.this.parentActivity.progressBarAudio.setVisibility(8);
                        Toast.makeText(PoiDetailsTabInfoFragment.this.parentActivity, PoiDetailsTabInfoFragment.this.parentActivity.getString(R.string.cant_load_audio), 0).show();
                    }
                }
            }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(PoiDetailsTabInfoFragment.this.parentActivity, PoiDetailsTabInfoFragment.this.parentActivity.getString(R.string.server_error), 0).show();
                }
            }) {
            });
        } catch (JSONException | UnsupportedEncodingException e) {
            // If building or encoding the body fails, the exception is only printed and no request
            // is queued.
            e.printStackTrace();
        }
    }
}
