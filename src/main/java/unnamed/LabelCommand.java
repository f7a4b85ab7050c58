package unnamed;

import javax.microedition.lcdui.Command;

public final class LabelCommand extends Command
{
	public String label;

	public LabelCommand(String paramString, int paramInt1, int paramInt2)
	{
		super(paramString, paramInt1, paramInt2);
		label = paramString;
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
