/*
 * Carries the page's push-tokenize request after JSON parsing. The fields have getters but no
 * setters or constructor, so only a reflective JSON mapper fills them, and any key missing from
 * the JSON leaves its field null. Callers read the card data and the nested address through the
 * getters alone.
 */
package tokenizerequests;

/**
 * The page's push-tokenize request, as JSON: the card's opaque payment card (Base64), its name and
 * last digits, and the card holder's address.
 */
public class PushTokenizeData {

    private String opaquePaymentCard;
    private String displayName;
    private String lastDigits;
    private Address userAddress;

    public String getOpaquePaymentCard() {
        return opaquePaymentCard;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public Address getUserAddress() {
        return userAddress;
    }

    /**
     * Static nested, so a mapper can build it without an outer instance. Each address part is its
     * own string and stays null when absent.
     */
    public static class Address {
        private String line1;
        private String line2;
        private String city;
        private String administrativeArea;
        private String countryCode;
        private String postalCode;
        private String phoneNumber;

        public String getLine1() {
            return line1;
        }

        public String getLine2() {
            return line2;
        }

        public String getCity() {
            return city;
        }

        public String getAdministrativeArea() {
            return administrativeArea;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }
}
