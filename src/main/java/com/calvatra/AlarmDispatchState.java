package com.calvatra;

/** Durable states for alarms before, during and after the Ajax transport call. */
enum AlarmDispatchState {
    PENDING,
    SENDING,
    SENT,
    FAILED,
    /**
     * Used when markSending refuses the transition, before any send is made.
     */
    FAILED_REQUIRES_REVIEW,
    CANCELLED
}
