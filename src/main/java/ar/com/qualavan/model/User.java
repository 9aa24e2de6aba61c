package ar.com.qualavan.model;

/**
 * The logged-in user, known by the session token.
 */
public class User {
    /**
     * Null until setToken; this token is all that identifies the user.
     */
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
