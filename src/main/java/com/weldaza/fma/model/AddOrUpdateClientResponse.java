package com.weldaza.fma.model;

/**
 * Result of creating or updating a client; on failure the client carries the server's messages.
 */
public class AddOrUpdateClientResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * The client's messages, one a line, or the result's message when the client has none.
     */
    public String getMergedErrors() {
        StringBuilder sb = new StringBuilder();
        if (client != null && client.getMessages() != null) {
            for (String message : client.getMessages()) {
                // The newline goes only between messages, so the result has no leading or trailing
                // newline.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(message);
            }
        }
        // The result's message is used only when the client gave no text at all; the returned
        // string is never null.
        if (sb.length() == 0 && getMessage() != null) {
            sb.append(getMessage());
        }
        return sb.toString();
    }
}
