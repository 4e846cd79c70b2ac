/*
 * Top-level holder read from XML that groups the form's field definitions, its messages and the
 * loan settings under the Fields, Messages and Settings elements. All three are mapped as
 * required, so deserialization fails when any one of them is missing.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import org.simpleframework.xml.Element;

public class ApplicationData {

    @Element(name = "Fields") private ApplicationData2 fields;
    @Element(name = "Messages") private MessageList messages;
    @Element(name = "Settings") private LoanSettings settings;

    private ApplicationData application;

    public ApplicationData2 getFields() {
        return fields;
    }

    public MessageList getMessages() {
        return messages;
    }

    public LoanSettings getSettings() {
        return settings;
    }

    public void setFields(ApplicationData2 fields) {
        this.fields = fields;
    }

    public void setMessages(MessageList messages) {
        this.messages = messages;
    }

    public void setSettings(LoanSettings settings) {
        this.settings = settings;
    }
}
