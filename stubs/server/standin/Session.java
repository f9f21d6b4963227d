package standin;

/** An issued token: anonymous when client is null. */
public class Session {
    public String accessToken;
    public String refreshToken;
    public String siteId;
    public ClientRecord client;
    public long expiresAt;
}
