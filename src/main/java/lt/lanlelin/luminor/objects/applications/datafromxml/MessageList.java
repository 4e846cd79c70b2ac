/*
 * Reads the inline Message elements directly under the parent; with none present the list stays
 * null, not empty.
 */
package lt.lanlelin.luminor.objects.applications.datafromxml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class MessageList {
	
	@ElementList (entry="Message", inline=true, required=false)
	private ArrayList<Message> messages;

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}
	
	
}
