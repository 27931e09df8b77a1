/*
 * Holds a username and password that are filled in through two setters; no getters are defined.
 */
package welrino.com.planttissueplus.model;

// Credentials sent to api/Auth
public class Auth {
  private String username;
  private String password;

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
