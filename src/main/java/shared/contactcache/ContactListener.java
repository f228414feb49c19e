/*
 * Receives the finished contact list; ContactLoader calls it on its worker thread.
 */
package shared.contactcache;

public interface ContactListener
{
	public void onContactsLoaded(ContactList contacts);
}
