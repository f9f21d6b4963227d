/*
 * Holds the class list returned by an add-clients-to-classes call and turns per-class failures
 * into output for the user. The failed-action filter feeds both the merged message text and the
 * humanized string resource. The resource is chosen by matching the first failure message against
 * known server phrases in convertMessageToStringResource.
 */
package com.weldaza.fma.model;

import android.support.annotation.StringRes;

import com.weldaza.fma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AddClientsToClassesResponse extends BaseMindBodyResponse {
    private List<ClassData> classes;

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    /**
     * Returns classes flagged with a failed action, but only when the response as a whole is not a
     * success, so a successful response yields an empty list even if a class is flagged. A null
     * class list also gives an empty list.
     */
    public List<ClassData> getClassesWithFailedAction() {
        List<ClassData> failedClasses = new ArrayList<>();
        if (classes != null) {
            for (ClassData classData : classes) {
                if (classData.hasFailedAction() && !this.isSuccess()) {
                    failedClasses.add(classData);
                }
            }
        }
        return failedClasses;
    }

    /**
     * Unlike the failed-action filter, this ignores the overall success flag. A new list is built
     * on each call.
     */
    public List<ClassData> getClassesWithNeedsPaymentError() {
        List<ClassData> failedClasses = new ArrayList<>();
        if (classes != null) {
            for (ClassData classData : classes) {
                if (classData.hasNeedsPaymentError()) {
                    failedClasses.add(classData);
                }
            }
        }
        return failedClasses;
    }

    public String getMergedErrorMessages() {
        // Dates use the device locale's short date format.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);

        StringBuilder sb = new StringBuilder();
        for (ClassData clazz : this.getClassesWithFailedAction()) {

            // Each failed class adds an optional "date: " prefix, then its own messages and its
            // first client's messages, each followed by a newline. For example, a class with
            // messages [A] and a first client with [B] gives "<date>: A\nB\n".
            if (clazz.getStartDateTime() != null && !"".equals(clazz.getStartDateTime())) {
                sb.append(formatter.format(clazz.getStartDateTime()))
                        .append(": ");
            }
            if (clazz.getMessages() != null && clazz.getMessages().size() > 0) {
                for (String message : clazz.getMessages()) {
                    sb.append(message)
                            .append("\n");
                }
            }
            if (clazz.getClients() != null && clazz.getClients().size() > 0) {
                // Only the first client is read, and its message list is iterated directly, so
                // that list must be non-null.
                for (String message : clazz.getClients().get(0).getMessages()) {
                    sb.append(message)
                            .append("\n");
                }
            }
        }

        // Collapses pairs of newlines left by messages that already end in one. The replace makes
        // one left-to-right pass, so three newlines in a row become two.
        return sb.toString()
                .replace("\n\n", "\n");
    }

    @Override
    public int getHumanizedMessageResource() {
        // Only the first failed class is used, and its first client's message is preferred over
        // the class's own messages, which are used when that client has none.
        List<ClassData> failedClasses = getClassesWithFailedAction();
        // With no failed classes the message stays null, and the result falls back to
        // empty_message.
        ClassData failedClassData = failedClasses.size() > 0 ? failedClasses.get(0) : null;

        String message = null;
        if (failedClassData != null && failedClassData.getClients() != null
                && !failedClassData.getClients().isEmpty()
                && !failedClassData.getClients().get(0).getMessages().isEmpty()) {
            message = failedClassData.getClients().get(0).getMessages()
                    .get(0);
        } else if (failedClassData != null && failedClassData.getMessages() != null
                && failedClassData.getMessages().size() > 0) {
            message = failedClassData.getMessages().get(0);
        }

        return convertMessageToStringResource(message);
    }

    @StringRes
    public static int convertMessageToStringResource(String message) {
        int outsideScheduleWindowError = R.string.class_error_outside_schedule_window;

        if (message != null) {
            // The no-payments phrase anywhere in the text, or a message starting with "Client
            // needs a service", both map to the no-payment string.
            if (Pattern.compile(".*has no available payments.*", Pattern.DOTALL)
                    .matcher(message)
                    .matches() || Pattern.compile("Client needs a service(.*)", Pattern.DOTALL)
                    .matcher(message)
                    .matches()) {
                return R.string.class_error_no_payment_options;
            } else if (Pattern.compile("(.*)Client is outside scheduling window(.*)",
                    Pattern.DOTALL)
                    .matcher(message)
                    .matches()) {
                return outsideScheduleWindowError;
            } else if (Pattern.compile(".*Client does not meet the prereqs for this class.*",
                    Pattern.DOTALL)
                    .matcher(message)
                    .matches()) {
                return R.string.class_error_client_dont_meet_prereqs;
            } else if (Pattern.compile(".*Client is already in waitlist.*", Pattern.DOTALL)
                    .matcher(message)
                    .matches()) {
                return R.string.class_error_client_already_in_waitlist;
            } else if (Pattern.matches("Scheduling Hours conflict, could not book class", message)) {
                return outsideScheduleWindowError;
            } else if (Pattern.compile("Client is already booked at this time\n.*", Pattern.DOTALL)
                    .matcher(message)
                    .matches()) {
                return R.string.class_error_client_already_booked;
            }
        }
        return R.string.empty_message;
    }

    @Override
    public String toString() {
        return "AddClientToClassResponse [classes=" + classes + ", getStatus()=" + getStatus()
                + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()="
                + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount()
                + ", isSuccess()=" + isSuccess() + "]";
    }
}
