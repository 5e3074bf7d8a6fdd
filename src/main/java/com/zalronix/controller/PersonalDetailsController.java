/*
 * Gathers and checks a user's personal details from FXML-injected fields, and gates progress
 * behind a simulated phone OTP. handleSendOtp creates a four-digit code and shows it in an alert,
 * and handleVerifyOtp compares the typed code against it. The shared otpVerified property drives
 * both processInput and the disabled state of the dialog's NEXT_FORWARD button, through a binding
 * set up after initialization. The expected order is send OTP, verify it, then processInput.
 * processInput validates every field first, then requires verification, and only then builds
 * PersonalDetails and sets dialogResult.
 */
package com.zalronix.controller;

import com.zalronix.model.PersonalDetails;

import java.net.URL;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;

public class PersonalDetailsController implements Initializable {

    @FXML private TextField firstNameField;
    @FXML private TextField lastNameField;
    @FXML private TextField emailField;
    @FXML private TextField phoneField;
    @FXML private ComboBox<String> countryComboBox;
    @FXML private TextField cityField;
    @FXML private TextField addressField;
    @FXML private TextField zipCodeField;
    @FXML private DatePicker dateOfBirthPicker;

    @FXML private TextField otpField;
    @FXML private Button sendOtpButton;
    @FXML private Button verifyOtpButton;

    private Button nextButton;
    private Button cancelButton;

    private PersonalDetails personalDetails;
    private boolean dialogResult = false;

    private String generatedOtp; // Set when an OTP is sent
    /**
     * Holds the verification state in one place. The Next button's disable state is bound to its
     * negation, and processInput checks it again before accepting input.
     */
    private BooleanProperty otpVerified = new SimpleBooleanProperty(false);


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        List<String> countries = Arrays.asList("United States", "Canada", "United Kingdom", "Germany", "France", "Japan", "Australia", "Jordan");
        countryComboBox.getItems().addAll(countries);
        // Jordan is preselected from the eight fixed countries, so the country check passes by
        // default.
        countryComboBox.getSelectionModel().select("Jordan");

        // OTP entry stays disabled until a code has been sent, so verification cannot be attempted
        // first.
        otpField.setDisable(true);
        verifyOtpButton.setDisable(true);

        // Deferred with runLater because the DialogPane is reached through the field's scene,
        // which has to exist when this runs. If no pane or no NEXT_FORWARD button is found, the
        // button stays unbound and only processInput enforces the OTP.
        Platform.runLater(() -> {
            DialogPane dialogPane = (DialogPane) firstNameField.getScene().lookup(".dialog-pane");
            if (dialogPane != null) {
                Optional<ButtonType> nextButtonOptional = dialogPane.getButtonTypes().stream()
                        .filter(bt -> bt.getButtonData() == ButtonBar.ButtonData.NEXT_FORWARD)
                        .findFirst();
                if (nextButtonOptional.isPresent()) {
                    nextButton = (Button) dialogPane.lookupButton(nextButtonOptional.get());
                    if (nextButton != null) {
                        // The binding keeps Next disabled whenever otpVerified is false, including
                        // after a new code is sent.
                        nextButton.disableProperty().bind(otpVerified.not());
                    }
                }
            }
        });
    }

    public PersonalDetails getPersonalDetails() {
        return personalDetails;
    }

    public boolean isDialogResult() {
        return dialogResult;
    }

    public boolean processInput() {
        if (validatePersonalDetailsInput()) {
            // Checked after field validation, so field errors are reported first. The OTP alert
            // appears only once every field is valid.
            if (!otpVerified.get()) {
                showAlert(Alert.AlertType.ERROR, "OTP Required", "OTP Not Verified", "Please verify your phone number with OTP to proceed.");
                return false;
            }

            personalDetails = new PersonalDetails(
                    firstNameField.getText(),
                    lastNameField.getText(),
                    emailField.getText(),
                    phoneField.getText(),
                    countryComboBox.getValue(),
                    cityField.getText(),
                    addressField.getText(),
                    zipCodeField.getText(),
                    dateOfBirthPicker.getValue(),
                    false // Newsletter subscription is not collected here
            );
            // Once set to true, this class never resets it.
            dialogResult = true;
            return true;
        }
        return false;
    }

    private boolean validatePersonalDetailsInput() {
        String errorMessage = "";

        // Each failing field adds one line to a single message shown in one alert. Null text
        // counts the same as blank text.
        if (firstNameField.getText() == null || firstNameField.getText().trim().isEmpty()) {
            errorMessage += "First Name is required!\n";
        }
        if (lastNameField.getText() == null || lastNameField.getText().trim().isEmpty()) {
            errorMessage += "Last Name is required!\n";
        }
        if (emailField.getText() == null || !isValidEmail(emailField.getText())) {
            errorMessage += "A valid Email is required!\n";
        }
        if (phoneField.getText() == null || !isValidPhoneNumber(phoneField.getText())) {
            errorMessage += "A valid Phone number is required (e.g., +1234567890)!\n";
        }
        if (countryComboBox.getValue() == null || countryComboBox.getValue().isEmpty()) {
            errorMessage += "Country is required!\n";
        }
        if (cityField.getText() == null || cityField.getText().trim().isEmpty()) {
            errorMessage += "City is required!\n";
        }
        if (addressField.getText() == null || addressField.getText().trim().isEmpty()) {
            errorMessage += "Address is required!\n";
        }
        if (zipCodeField.getText() == null || zipCodeField.getText().trim().isEmpty()) {
            errorMessage += "Zip Code is required!\n";
        }
        if (dateOfBirthPicker.getValue() == null) {
            errorMessage += "Date of Birth is required!\n";
        } else if (dateOfBirthPicker.getValue().isAfter(LocalDate.now().minusYears(18))) {
            errorMessage += "You must be at least 18 years old!\n";
        }

        if (errorMessage.isEmpty()) {
            return true;
        } else {
            showAlert(Alert.AlertType.ERROR, "Invalid Personal Details", "Please correct the following errors:", errorMessage);
            return false;
        }
    }

    private boolean isValidEmail(String email) {
        Pattern pat = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$");
        return email != null && pat.matcher(email).matches();
    }

    private boolean isValidPhoneNumber(String phone) {
        // Requires a plus, a non-zero first digit and then 1 to 14 more digits, so 2 to 15 digits
        // in all. For example, +1234567890 passes, while +0123 and 1234567890 fail.
        Pattern pat = Pattern.compile("^\\+[1-9]\\d{1,14}$");
        return phone != null && pat.matcher(phone).matches();
    }

    @FXML
    private void handleSendOtp(ActionEvent event) {
        // Uses the same phone rule as validation, so a code is only issued for a number that
        // processInput would accept.
        if (phoneField.getText() == null || !isValidPhoneNumber(phoneField.getText())) {
            showAlert(Alert.AlertType.ERROR, "Invalid Phone Number", "Please enter a valid phone number to send OTP.", null);
            return;
        }

        // OTP Simulation
        SecureRandom random = new SecureRandom();
        // nextInt(10000) gives 0 to 9999 and %04d pads to four digits, so 42 becomes 0042 and the
        // code always has exactly four characters.
        generatedOtp = String.format("%04d", random.nextInt(10000));

        // In a real application, you would call an SMS sending service here.
        // For simulation, we'll just show the OTP on the screen.
        System.out.println("Simulating OTP sent to " + phoneField.getText());
        showAlert(Alert.AlertType.INFORMATION, "OTP Sent", "OTP has been sent to " + phoneField.getText(), "For testing purposes, the OTP is: " + generatedOtp + "\n(In a real app, this would be sent via SMS)");

        // Enables code entry. Clearing otpVerified below means a repeated send before verification
        // replaces the previous code and keeps Next disabled through the binding.
        otpField.setDisable(false);
        verifyOtpButton.setDisable(false);
        otpVerified.set(false);
    }

    @FXML
    private void handleVerifyOtp(ActionEvent event) {
        // If no code has been sent yet or the entry is blank, a warning is shown and otpVerified
        // is left unchanged.
        if (generatedOtp == null || otpField.getText() == null || otpField.getText().trim().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "OTP Missing", "Please send an OTP first and enter it.", null);
            return;
        }

        // The comparison is exact and uses the untrimmed text, so a code typed with surrounding
        // spaces counts as a mismatch.
        if (otpField.getText().equals(generatedOtp)) {
            showAlert(Alert.AlertType.INFORMATION, "OTP Verified", "Phone number verified successfully!", null);
            otpVerified.set(true);
            // After success the OTP controls and the phone field are locked, so verification
            // cannot be reset by sending another code and the verified number cannot change.
            phoneField.setDisable(true);
            otpField.setDisable(true);
            sendOtpButton.setDisable(true);
            verifyOtpButton.setDisable(true);
        } else {
            showAlert(Alert.AlertType.ERROR, "OTP Mismatch", "The entered OTP is incorrect. Please try again.", null);
            // A wrong code leaves the OTP controls enabled, so the user can retry or request a new
            // code.
            otpVerified.set(false);
        }
    }

    private void showAlert(Alert.AlertType alertType, String title, String header, String content) {
        // Blocks until the alert is dismissed, so callers continue only after the user closes it.
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
