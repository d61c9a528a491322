/*
 * Request body for a password change: a password hash, the new password, the account email and a
 * request date. All four are plain strings set through the accessors, with no checks.
 */
package net.qualavik.naturalforms.nfRequest.nfChangePassword.model.requests;

public class ChangePasswordRequest {
    private String passwordHash;
    private String newPassword;
    private String email;
    private String requestDate;

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }
}
