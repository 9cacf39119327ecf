/*
 * Lets the user pick a date range on a scrollable month calendar, then joins the community and
 * records the stay through two chained POST requests. The day binder draws each day from the two
 * selection fields, and its click listener changes those fields and asks the calendar to rebind.
 * The header binder labels each month and wires the previous and next arrows. Continue starts the
 * request chain only when both dates are set; the join reply, if successful, triggers the dates
 * request, whose success returns RESULT_OK with member=true. Closing or pressing back returns
 * RESULT_CANCELED with member=false.
 */
package com.lanranex.Activities.Communities.Activities;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.lanranex.BuildConfig;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;
import com.kizitonwose.calendar.core.CalendarDay;
import com.kizitonwose.calendar.core.CalendarMonth;
import com.kizitonwose.calendar.core.ExtensionsKt;
import com.kizitonwose.calendar.view.CalendarView;
import com.kizitonwose.calendar.view.MonthDayBinder;
import com.kizitonwose.calendar.view.MonthHeaderFooterBinder;
import com.kizitonwose.calendar.view.ViewContainer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDatesCommunityActivity extends AppCompatActivity
{
    private CalendarView calendarView;
    /**
     * Start of the chosen range, or null when nothing is chosen; when both fields are set the
     * click handler keeps this one earlier than selectedDateTwo.
     */
    private LocalDate selectedDateOne = null;
    /**
     * End of the range; null until a second, different day is tapped, and reset to null when a
     * third tap starts a new range.
     */
    private LocalDate selectedDateTwo = null;
    private TextView textViewError;
    public Context ctx;
    /**
     * Sent in both requests and in every analytics event; stays 0 when the intent carries no
     * extras.
     */
    private int idCommunity;
    /**
     * Used only in the title; stays null when the intent carries no extras.
     */
    private String nameCommunity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_dates_community);

        // Inicializamos variables globales de la clase
        ctx = this;

        Tools.setLightStatusBar(this);

        // Obtenemos los datos extra
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // Bundle.getInt returns 0 when the key is absent.
            idCommunity = extras.getInt("idCommunity");
            nameCommunity = extras.getString("nameCommunity");
        }
        // Obtenemos Componentes GUI
        calendarView = findViewById(R.id.calendarView);
        textViewError = findViewById(R.id.textViewError);
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(ctx.getString(R.string.input_dates_title, nameCommunity));
        ConstraintLayout layoutCalendar = findViewById(R.id.layoutCalendar);
        View viewCloseActivity = findViewById(R.id.viewCloseActivity);
        // Turns on the CHANGING transition so that size changes of views inside this layout
        // animate instead of jumping.
        layoutCalendar.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Configuramos el boton de cierre del activity
        viewCloseActivity.setOnClickListener(v ->
        {
            Intent returnIntent = new Intent();
            // A cancelled close still sends member=false so the caller can read the extra on every
            // return path.
            returnIntent.putExtra("member", false);

            setResult(RESULT_CANCELED, returnIntent);

            finish();

            // Logged after finish(), which only schedules the close, so this line still runs.
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"dates canceled"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
        });

        // Configuramos el calendario
        // DEFINICION DE LOS DIAS DE LOS CALENDARIOS
        calendarView.setDayBinder(new MonthDayBinder<DayViewContainer>()
        {
            @NonNull
            @Override
            public DayViewContainer create(@NonNull View view)
            {
                return new DayViewContainer(view);
            }

            @Override
            public void bind(@NonNull DayViewContainer container, @NonNull CalendarDay day)
            {
                // Inicializamos los datos del dia
                String dayNumer = String.valueOf(day.getDate().getDayOfMonth());
                container.textViewDay.setText(dayNumer);

                // Configuramos el aspecto del dia segun la fecha actual y la seleccion
                if(day.getDate().isAfter(LocalDate.now()) || day.getDate().isEqual(LocalDate.now()))
                {
                    // Default colour for selectable days, overridden below for endpoints.
                    container.textViewDay.setTextColor(getColor(R.color.black));

                    // equals(null) is false, so an unset endpoint never matches a day.
                    if(day.getDate().equals(selectedDateOne) || day.getDate().equals(selectedDateTwo))
                    {
                        container.textViewDay.setTextColor(Color.WHITE);
                        container.textViewDay.setBackgroundResource(R.drawable.rounded_background_5dp_color_primary);
                    }
                    else if(selectedDateOne != null && selectedDateTwo != null && day.getDate().isAfter(selectedDateOne) && day.getDate().isBefore(selectedDateTwo))
                    {
                        container.textViewDay.setTextColor(Color.BLACK);
                        container.textViewDay.setBackgroundResource(R.drawable.background_selection_range_date);
                    }
                    else
                    {
                        // Unselected today keeps the black text set above but gets a grey
                        // background to mark it.
                        if(day.getDate().isEqual(LocalDate.now()))
                        {
                            container.textViewDay.setBackgroundResource(R.drawable.rounded_background_5dp_color_light_grey_ultra_max);
                        }
                        else
                        {
                            container.textViewDay.setTextColor(Color.BLACK);
                            // Day views are recycled between months, so every branch sets a
                            // background and colour; skipping one would leave a stale highlight
                            // from an earlier bind.
                            container.textViewDay.setBackgroundResource(R.drawable.rounded_background_5dp);
                        }
                    }
                }
                else
                {
                    container.textViewDay.setTextColor(getColor(R.color.grey));
                    container.textViewDay.setBackgroundResource(R.drawable.rounded_background_5dp);
                }

                // Si se pulsa sobre el textoDelDia
                container.textViewDay.setOnClickListener(v ->
                {
                    // Taps on past days do nothing.
                    if(day.getDate().isAfter(LocalDate.now()) || day.getDate().isEqual(LocalDate.now()))
                    {
                        // A third tap starts over, e.g. range 5 to 10 and a tap on 12 gives start
                        // 12 and no end; the whole calendar rebinds to clear the old range.
                        if(selectedDateOne != null && selectedDateTwo != null)
                        {
                            // Seleccionamos la fecha
                            selectedDateTwo = null;
                            selectedDateOne = day.getDate();

                            calendarView.notifyCalendarChanged();
                        }
                        else if(selectedDateOne != null)
                        {
                            // Tapping the start day again is ignored.
                            if(!selectedDateOne.equals(day.getDate()) && selectedDateTwo == null)
                            {
                                // Keeps the start before the end: start 10 and a tap on 5 gives
                                // start 5, end 10.
                                if(selectedDateOne.isAfter(day.getDate()))
                                {
                                    selectedDateTwo = selectedDateOne;
                                    selectedDateOne = day.getDate();
                                }
                                else selectedDateTwo = day.getDate();

                                calendarView.notifyCalendarChanged();
                            }
                        }
                        else
                        {
                            // Only this one day changes look on the first pick, so only its view
                            // is rebound.
                            selectedDateOne = day.getDate();
                            calendarView.notifyDateChanged(day.getDate());
                        }
                    }
                 });
            }
        });

        // DEFINICION DE LOS ENCABEZADOS DE LOS CALENDARIOS
        calendarView.setMonthHeaderBinder(new MonthHeaderFooterBinder<MonthViewContainer>()
        {
            @NonNull
            @Override
            public MonthViewContainer create(@NonNull View view)
            {
                return new MonthViewContainer(view);
            }

            @Override
            public void bind(@NonNull final MonthViewContainer container, @NonNull CalendarMonth month)
            {
                // Month name in the device language with only the first letter upper case, e.g. a
                // lower-case "enero" becomes "Enero".
                String titleCalendarTemp = month.getYearMonth().getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
                titleCalendarTemp = titleCalendarTemp.substring(0, 1).toUpperCase() + titleCalendarTemp.substring(1).toLowerCase();

                int year = month.getYearMonth().getYear();

                container.titleCalendar.setText(titleCalendarTemp+" "+year);

                // The tag works as a run-once flag per header view: weekday labels and arrow
                // listeners are set on its first bind, while later binds only update the title.
                if(container.textViewNameDay.getTag() == null)
                {
                    container.textViewNameDay.setTag(month.getYearMonth());

                    for(int i=0; i<container.textViewNameDay.getChildCount(); i++)
                    {
                        TextView textViewTemp = (TextView) container.textViewNameDay.getChildAt(i);

                        if(!month.getWeekDays().isEmpty())
                        {
                            // Child i gets the weekday name of the i-th day in the month's first
                            // week row, so label order follows the first day of week passed to
                            // setup.
                            textViewTemp.setText(month.getWeekDays().get(0).get(i).getDate().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()));
                        }
                    }

                    // Configuramos los botones de avance/retroceso de mes y anyo
                    container.imageViewPrev.setOnClickListener(v -> calendarView.smoothScrollToMonth(calendarView.findFirstVisibleMonth().getYearMonth().minusMonths(1)));

                    // Both arrows move relative to the first visible month, not the month this
                    // header was bound to.
                    container.imageViewNext.setOnClickListener(v -> calendarView.smoothScrollToMonth(calendarView.findFirstVisibleMonth().getYearMonth().plusMonths(1)));
                }
            }
        });

        // Configuramos el rango en el que se mueven los calendarios y los dias de la semana
        YearMonth currentMonth = YearMonth.now();
        // 100 months each side of today, which is 8 years and 4 months in each direction.
        YearMonth startMonth = currentMonth.minusMonths(100);
        YearMonth endMonth = currentMonth.plusMonths(100);
        // The week starts on the locale's usual first day, which the header labels then follow.
        DayOfWeek firstDayOfWeek = DayOfWeek.from(ExtensionsKt.firstDayOfWeekFromLocale());
        calendarView.setup(startMonth, endMonth, firstDayOfWeek);
        calendarView.scrollToMonth(currentMonth);

        // Inicializamos el boton de alta en la comunidad
        View textViewContinue = findViewById(R.id.textViewContinue);
        textViewContinue.setOnClickListener(v ->
        {
            // Without both endpoints nothing is sent and only the error text is shown.
            if(selectedDateOne != null && selectedDateTwo != null)
            {
                setJoinCommunity();

                // Both events are logged as soon as the request is queued, before any reply.
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"join community"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"dates entered"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
            }
            else textViewError.setVisibility(View.VISIBLE);
        });
    }

    // METODO QUE PERMITE A UN USUARIO UNIRSE A LA COMUNIDAD
    public void setJoinCommunity()
    {
        // Posts the community id with join=true; rc 100 chains into setGuestStayDates, rc 500
        // shows the server error toast, and any other rc does nothing.
        try
        {
            // Declaramos el JSON
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idCommunity", idCommunity);
            jsonObject.put("join", true);

            // Direccion del servicio
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, BuildConfig.API_URL+BuildConfig.SERVER_VERSION+"communities/setJoinCommunity.php", jsonObject, response ->
            {
                // Declaramos el resonseJson
                JSONObject responseJson;

                // Declaramos el resonse code
                int rc;

                try
                {
                    // Obtenemos el responseJson
                    responseJson = new JSONObject(new String(response.data));

                    // Obtenemos el rc
                    rc = responseJson.getInt("rc");

                    switch(rc)
                    {
                        case 100:
                            setGuestStayDates();
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                catch(JSONException e)
                {
                    // A malformed reply is only printed to the log; the user sees no message.
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Ejecutamos al RequestQueeu
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Posts the range with dateLeave set one day after the chosen end, e.g. a 5 to 10 pick sends 5
     * and 11; both fields are read when the join reply arrives, not when Continue was pressed.
     */
    public void setGuestStayDates()
    {
        try
        {
            // Declaramos el JSON
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idCommunity", idCommunity);
            jsonObject.put("dateJoin", selectedDateOne);
            jsonObject.put("dateLeave", selectedDateTwo.plusDays(1));

            // Direccion del servicio
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, BuildConfig.API_URL+BuildConfig.SERVER_VERSION+"communities/setGuestStayDates.php", jsonObject, response ->
            {
                // Declaramos el resonseJson
                JSONObject responseJson;

                // Declaramos el resonse code
                int rc;

                try
                {
                    // Obtenemos el responseJson
                    responseJson = new JSONObject(new String(response.data));

                    // Obtenemos el rc
                    rc = responseJson.getInt("rc");

                    switch(rc)
                    {
                        // Only this reply closes the activity with RESULT_OK and member=true.
                        case 100:
                            Toast.makeText(ctx, ctx.getString(R.string.joined_community), Toast.LENGTH_SHORT).show();

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("member", true);

                            setResult(RESULT_OK, returnIntent);

                            finish();
                            break;

                        // Any rc other than 100 or 500 leaves the activity open with no message.
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Ejecutamos al RequestQueeu
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("member", false);

        // The result is set before super.onBackPressed(), which finishes the activity, so the
        // caller receives it.
        setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    // CLASES AUXILIARES
    private static class DayViewContainer extends ViewContainer
    {
        /**
         * Looked up once per recycled view; bind rewrites its text, colours and click listener on
         * every call.
         */
        final TextView textViewDay;

        public DayViewContainer(View view)
        {
            super(view);

            textViewDay = view.findViewById(R.id.calendarDayText);
        }
    }

    private static class MonthViewContainer extends ViewContainer
    {
        /**
         * Its children are cast to TextView in the header binder, one label per weekday.
         */
        final ViewGroup textViewNameDay;
        final TextView titleCalendar;
        final ImageView imageViewPrev;
        final ImageView imageViewNext;

        public MonthViewContainer(View view)
        {
            super(view);

            textViewNameDay = view.findViewById(R.id.titlesContainer);
            titleCalendar = view.findViewById(R.id.titleCalendar);
            imageViewPrev = view.findViewById(R.id.imageViewPrev);
            imageViewNext = view.findViewById(R.id.imageViewNext);
        }
    }
}
