/*
 * Lists appointments, showing each one's formatted time span and its location. Tapping a row
 * passes that appointment's event id to the listener given to the constructor.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.Appointment;
import com.misalia.messefrankfurt.utils.CalendarUtils;

import java.util.List;

public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.ViewHolder> {

    private final List<Appointment> mAppointments;
    private final OnAppointmentClickListener mListener;

    public AppointmentAdapter(List<Appointment> items, OnAppointmentClickListener listener) {
        mAppointments = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of list_item_appointment must be a LinearLayout, or this cast throws.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_appointment, parent, false);
        return new ViewHolder(linearLayout);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Appointment appointment = mAppointments.get(position);
        // The time text is built from start, end and the appointment's own time zone.
        holder.date.setText(CalendarUtils.getCompleteTime(appointment.getStartTime(), appointment.getEndTime(), appointment.getTimeZone()));
        holder.location.setText(appointment.getLocation());
        // The listener must not be null; a null one would throw when a row is tapped.
        holder.itemView.setOnClickListener(v -> mListener.onAppointmentClick(appointment.getEventId()));
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        if (mAppointments != null) {
            return mAppointments.size();
        }

        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView location;

        ViewHolder(LinearLayout view) {
            super(view);
            date = view.findViewById(R.id.date);
            location = view.findViewById(R.id.location);
        }
    }

    /**
     * Receives only the event id, not the whole appointment.
     */
    public interface OnAppointmentClickListener {
        void onAppointmentClick(long eventId);
    }
}
