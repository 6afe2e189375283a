package at.gibraltar.webadmin.base.datainput;

/**
 * The formActionListener controls the flow of the different "add element" sections. A button press generates an event which is reported to the respective section.
 * Entity: Essential class, FormActionListener
 *
 */
public interface FormActionListener
{ 
	/**
	 * elementGroupNr identifies an element group; FormHandler numbers groups from 1 in template
	 * order.
	 */
	public boolean insertElement(int elementGroupNr);
	public boolean removeElement(int elementGroupNr);
	public boolean moveElementUp(int elementGroupNr);
	public boolean moveElementDown(int elementGroupNr);
}
