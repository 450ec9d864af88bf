/* Stand-in for the host framework: a mail about a document, delivered by the desktop. */
package so.kernel.core.events;

import java.util.ArrayList;
import java.util.List;

import so.kernel.core.Document;
import so.kernel.core.KernelEvent;

public class SendMailEvent extends KernelEvent {
  private final List<String> to = new ArrayList<>();
  private final List<String> attachments = new ArrayList<>();
  private String subject;
  private String content;

  public SendMailEvent(Document doc) {
    super(doc, SEND_MAIL);
  }

  public void addTo(String address) { to.add(address); }

  public void setSubject(String subject) { this.subject = subject; }

  public void setContent(String content) { this.content = content; }

  public void addAttachment(Document doc) { attachments.add(doc.getBinderName() + " " + doc.getKeys()); }

  public void addAttachment(Document doc, CommitedServerEvent answer) {
    attachments.add(doc.getBinderName() + " " + (answer == null ? doc.getKeys() : answer.getDataSet()));
  }

  public List<String> getTo() { return to; }

  public String getSubject() { return subject; }

  public String getContent() { return content; }

  public List<String> getAttachments() { return attachments; }
}
