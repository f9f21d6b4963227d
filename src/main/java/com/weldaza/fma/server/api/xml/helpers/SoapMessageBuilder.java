package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;

import java.util.Map;

/**
 * Builds the SOAP 1.1 envelopes sent to the booking service. Each message names the studio's site
 * in its SourceCredentials; the client of a call is the one of the bearer token the request sends.
 */
public class SoapMessageBuilder {

    private static final String NAMESPACE = "http://clients.galrelor.com/api/0_5";
    private static final String FUNCTION_DATA_XML = "FunctionDataXml";

    /** Parameter of the calls that need nothing but the source credentials. */
    public static class NullParam {
        private static final NullParam INSTANCE = new NullParam();

        private NullParam() {
        }

        public static NullParam instance() {
            return INSTANCE;
        }
    }

    public static class ValidateLoginParam {
        private final String username;
        private final String password;

        public ValidateLoginParam(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public static class GetClientsParam {
        private final boolean returnStoredCCInfo;

        public GetClientsParam(boolean returnStoredCCInfo) {
            this.returnStoredCCInfo = returnStoredCCInfo;
        }
    }

    public static class GetClientsMatchingNamesParam {
        private final String firstName;
        private final String lastName;

        public GetClientsMatchingNamesParam(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /**
     * The client to update (null to add one) and the fields to send, keyed by the create-account
     * field names; the "ClientCreditCard" key sends the client's card.
     */
    public static class AddOrUpdateClientParam {
        private final Client client;
        private final Map<String, String> fields;
        private final boolean sendEmail;

        public AddOrUpdateClientParam(Client client, Map<String, String> requiredFieldsMap, boolean sendEmail) {
            this.client = client;
            this.fields = requiredFieldsMap;
            this.sendEmail = sendEmail;
        }
    }

    public static String buildValidateLoginSoapMessage(GymCredentials credentials, ValidateLoginParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "Username", param.username);
        element(sb, "Password", param.password);
        return envelope("ValidateLogin", credentials, sb);
    }

    public static String buildGetClientsSoapMessage(GymCredentials credentials, GetClientsParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "ReturnStoredCCInfo", String.valueOf(param.returnStoredCCInfo));
        return envelope("GetClients", credentials, sb);
    }

    public static String buildAddOrUpdateClientSoapMessage(GymCredentials credentials, AddOrUpdateClientParam param) {
        StringBuilder sb = new StringBuilder();
        element(sb, "SendEmail", String.valueOf(param.sendEmail));
        sb.append("<Clients><Client>");
        if (param.client != null) {
            element(sb, "ID", param.client.getId());
        }
        if (param.fields != null) {
            for (Map.Entry<String, String> field : param.fields.entrySet()) {
                String name = field.getKey();
                String value = field.getValue();
                if ("HomeLocation".equals(name)) {
                    sb.append("<HomeLocation>");
                    element(sb, "ID", value);
                    sb.append("</HomeLocation>");
                } else if ("BirthDate".equals(name)) {
                    // The form gives yyyy-MM-dd; the service reads a date and time.
                    element(sb, name, value != null && value.length() == 10 ? value + "T00:00:00" : value);
                } else if ("ClientCreditCard".equals(name)) {
                    appendCreditCard(sb, param.client != null ? param.client.getClientCreditCard() : null);
                } else {
                    element(sb, name, value);
                }
            }
        }
        sb.append("</Client></Clients>");
        return envelope("AddOrUpdateClients", credentials, sb);
    }

    public static String buildGetClientsMatchingNames(GymCredentials credentials, GetClientsMatchingNamesParam param) {
        return function(credentials, "ClientsMatchingNames", "FirstName", param.firstName, "LastName", param.lastName);
    }

    public static String buildClientFacebookIDFunction(GymCredentials credentials, String facebookUserId) {
        return function(credentials, "ClientFacebookID", "FacebookID", facebookUserId);
    }

    public static String buildLiabilityInfoFunction(GymCredentials credentials) {
        return function(credentials, "LiabilityInfo");
    }

    public static String buildGetLocationsSoapMessage(GymCredentials credentials) {
        return envelope("GetLocations", credentials, new StringBuilder());
    }

    public static String buildGetRequiredClientFieldsSoapMessage(GymCredentials credentials) {
        return envelope("GetRequiredClientFields", credentials, new StringBuilder());
    }

    public static String buildGetClientReferralTypesSoapMessage(GymCredentials credentials) {
        return envelope("GetClientReferralTypes", credentials, new StringBuilder());
    }

    public static String buildSendUserNewPasswordSoapMessage(GymCredentials credentials, String email) {
        StringBuilder sb = new StringBuilder();
        element(sb, "UserEmail", email);
        return envelope("SendUserNewPassword", credentials, sb);
    }

    /**
     * A call of a data function of the service: its name and its parameters as name, value pairs.
     */
    private static String function(GymCredentials credentials, String functionName, String... params) {
        StringBuilder sb = new StringBuilder();
        element(sb, "FunctionName", functionName);
        sb.append("<FunctionParams>");
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append("<FunctionParam>");
            element(sb, "ParamName", params[i]);
            element(sb, "ParamValue", params[i + 1]);
            sb.append("</FunctionParam>");
        }
        sb.append("</FunctionParams>");
        return envelope(FUNCTION_DATA_XML, credentials, sb);
    }

    private static void appendCreditCard(StringBuilder sb, ClientCreditCard card) {
        if (card == null) {
            return;
        }
        sb.append("<ClientCreditCard>");
        element(sb, "CardType", card.getCardType());
        // The app puts the whole card number in lastFour when it sends a card.
        element(sb, "CardNumber", card.getLastFour());
        element(sb, "CardHolder", card.getCardHolder());
        element(sb, "ExpMonth", card.getExpMonth());
        element(sb, "ExpYear", card.getExpYear());
        element(sb, "Address", card.getAddress());
        element(sb, "City", card.getCity());
        element(sb, "PostalCode", card.getPostalCode());
        sb.append("</ClientCreditCard>");
    }

    private static String envelope(String action, GymCredentials credentials, CharSequence fields) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
                .append('<').append(action).append(" xmlns=\"").append(NAMESPACE).append("\"><Request>")
                .append("<SourceCredentials>");
        if (credentials != null && credentials.getSiteid() != null) {
            sb.append("<SiteIDs>");
            element(sb, "int", credentials.getSiteid());
            sb.append("</SiteIDs>");
        }
        sb.append("</SourceCredentials>")
                .append(fields)
                .append("</Request></").append(action).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /** Appends an element with the text escaped; null gives an empty element. */
    private static void element(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>');
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&apos;"); break;
                    default: sb.append(c);
                }
            }
        }
        sb.append("</").append(name).append('>');
    }
}
