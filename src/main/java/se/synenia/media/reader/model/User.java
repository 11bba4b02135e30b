/*
 * Holds a user's account and contact details read from JSON. Every field starts as an empty
 * string, and the setters replace null with an empty string, so isValid's emptiness checks work on
 * strings. fromJson never returns null: on any read failure it logs at debug level and returns a
 * blank User, which isValid reports as invalid.
 */
package se.synenia.media.reader.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.synenia.media.reader.utils.JsonUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
  /**
   * Static and replaceable through setTAG, so a change affects the log tag of every later fromJson
   * call.
   */
  static private String TAG = "User";

  @JsonProperty("account_id")
  private String accountId = "";

  @JsonProperty("customer_number")
  private String customerNumber = "";

  @JsonProperty("email")
  private String email = "";

  @JsonProperty("telephone")
  private String telephone = "";

  @JsonProperty("firstname")
  private String firstname = "";

  @JsonProperty("surname")
  private String surname = "";

  public User() { }

  public static User fromJson(String json) {
    ObjectMapper mapper = JsonUtils.getObjectMapper();
    try {
      // Parsing uses the shared JsonUtils mapper. Keys not declared here are skipped because of
      // the class annotation.
      return mapper.readValue(json, User.class);
    } catch (Exception e) {
      Log.d(TAG, "Could not read user json", e);
    }
    return new User();
  }

  public static String getTAG() {
    return TAG;
  }

  public static void setTAG(String TAG) {
    User.TAG = TAG;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getCustomerNumber() {
    return customerNumber;
  }

  public String getEmail() {
    return email;
  }

  public String getFirstname() {
    return firstname;
  }

  public String getSurname() {
    return surname;
  }

  public String getTelephone() {
    return telephone;
  }

  public boolean isValid() {
    // True when at least one of the six fields is non-empty. For example, only an email set gives
    // true, while all six empty gives false.
    return !(accountId.isEmpty() && customerNumber.isEmpty() &&
             email.isEmpty() && telephone.isEmpty() &&
             firstname.isEmpty() && surname.isEmpty());
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId == null ? "" : accountId;
  }

  public void setCustomerNumber(String customerNumber) {
    this.customerNumber = customerNumber == null ? "" : customerNumber;
  }

  public void setEmail(String email) {
    this.email = email == null ? "" : email;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname == null ? "" : firstname;
  }

  public void setSurname(String surname) {
    this.surname = surname == null ? "" : surname;
  }

  public void setTelephone(String telephone) {
    this.telephone = telephone == null ? "" : telephone;
  }

  @Override
  public String toString() {
    // Puts one field per line, joined with newline characters.
    return "accountId: " + accountId + "\n" +
           "customerNumber: " + customerNumber + "\n" +
           "email: " + email + "\n" +
           "telephone: " + telephone +  "\n" +
           "firstname:" + firstname + "\n" +
           "surname: " + surname;
  }
}
