/*
 * A Command whose label lives in a public field, so it can be renamed after creation; both label
 * getters return that field.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class LabelCommand extends Command
{
	public String label;

	public LabelCommand(String label, int commandType, int priority)
	{
		super(label, commandType, priority);
		this.label = label;
	}

	public final String getLabel()
	{
		return label;
	}

	public final String getLongLabel()
	{
		return label;
	}
}
