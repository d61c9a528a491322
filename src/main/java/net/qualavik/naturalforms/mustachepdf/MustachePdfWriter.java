/*
 * Fills an HTML template's company-detail placeholders with the stored personalization values
 * using JMustache. It then strips labels that blank values leave behind. Any exception prints its
 * stack trace and an empty string is returned.
 */
package net.qualavik.naturalforms.mustachepdf;

import com.samskivert.mustache.Mustache;

import java.util.Arrays;
import java.util.List;

import net.qualavik.naturalforms.database.NFXPersonalization;

public class MustachePdfWriter {
    // stands in for an empty city while rendering so the comma after it can be found
    private static final String CITY_MARK = "\u0000";
    public static String mustacheWriteToPdf(String html)
    {
        String result = "";

        try {
            NFXPersonalization personalization = NFXPersonalization.getPersonalizationValues();

            final String address1 = personalization.getAddress1();
            final String cityValue = personalization.getCity();
            final String stateValue = personalization.getState();
            final String zipValue = personalization.getZipcode();
            final String address2Value = personalization.getAddress2();
            final String faxValue = personalization.getFax();
            final String emailValue = personalization.getEmail();
            final String websiteValue = personalization.getWebsite();
            final String phoneValue = personalization.getPhone();
            final String companyname = personalization.getCompanyName();

            Mustache.Compiler compiler = Mustache.compiler();
            // field names are the template's variable names
            Object o = new Object() {
                public List<String> address = Arrays.asList(address1);
                public List<String> city = Arrays.asList(cityValue != null && cityValue.length() == 0 ? CITY_MARK : cityValue);
                public List<String> state = Arrays.asList(stateValue);
                public List<String> zip = Arrays.asList(zipValue);
                public List<String> address2 = Arrays.asList(address2Value);
                public List<String> fax = Arrays.asList(faxValue);
                public List<String> email =  Arrays.asList(emailValue);
                public List<String> website = Arrays.asList(websiteValue);
                public List<String> phone = Arrays.asList(phoneValue);
                public List<String> name = Arrays.asList(companyname);
            };
            result = compiler.compile(html).execute(o);

            // Runs after rendering. A phone value that is present but empty removes every "Phone:"
            // label in the output, while a null phone leaves the labels in place. The fax check
            // below works the same way.
            if(personalization.getPhone() != null) {
                if (personalization.getPhone().length() == 0) {
                    result = result.replaceAll("Phone:", "");
                }
            }
            if(personalization.getFax() != null) {
                if (personalization.getFax().length() == 0) {
                    result = result.replaceAll("Fax:", "");
                }
            }
            // An empty city removes only the comma that follows it in the rendered result. A null
            // city leaves all commas.
            if(personalization.getCity() != null) {
                if (personalization.getCity().length() == 0) {
                    result = result.replaceAll(java.util.regex.Pattern.quote(CITY_MARK) + "\\s*,", "").replace(CITY_MARK, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
