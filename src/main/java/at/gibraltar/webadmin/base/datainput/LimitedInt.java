package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**  
  * 	Klasse für Integerzahlen mit begrenzter Größe 
  *     bearbeitet die Eingabe auf Korrektheit
  *
  */
public class LimitedInt extends CommonInt
{
	/**
	 * Inclusive bounds held as long. The constructors start from Long.MIN_VALUE to Long.MAX_VALUE,
	 * so without limits any value the parent accepts passes.
	 */
	long maxValue;
	long minValue;

	/**  
		*	prüft die übergebenen Grenzen bei einer Grenzänderung für Widersprüche
		*/
	private final void checkMinMaxValue() throws SyntaxException
	{
		if (minValue > maxValue) throw new SyntaxException("error_46");
	}

	/** 
		* 	alle Prüfungen
		*/
	public void check() throws SyntaxException, SemanticException
	{
		super.check();
		checkSyntax();
		checkSemantic();
	}

	/**
		* 	keine zusätzliche Syntaxprüfung
		*/
	private final void checkSyntax() throws SyntaxException
	{
	}

	/**
		* 	prüft, ob der Wert innerhalb der Grenzen liegt
		*/
	private final void checkSemantic() throws SemanticException
	{
		// A null or empty value is accepted without any range check.
		if ((value != null) && (!value.equals("")))
		{
			boolean tooLarge = longValue > maxValue;
			boolean tooSmall = longValue < minValue;
			// The SemanticException thrown here passes through the handlers below unchanged and
			// carries the bound as its additional message. Only a failing text lookup is caught,
			// and then the plain error at the end is thrown.
			try
			{
				if ( tooLarge ) throw new SemanticException("error_35", Control.ci.getLangSession().getText("maximum")+": "+maxValue);
				if ( tooSmall ) throw new SemanticException("error_35", Control.ci.getLangSession().getText("minimum")+": "+minValue);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (LanguageElemNotFoundException elemE)
			{
				elemE.printStackTrace();
			}
			catch (JDOMException jE)
			{
				jE.printStackTrace();
			}
			if ( tooLarge || tooSmall ) throw new SemanticException("error_35");
		}
	}
	
	/** 
		* 	setzt die Constraints, zusätzlich zu denen aus Super auch maxValue und minValue
		*/
	public void setConstraints(Element constraints) throws SyntaxException, SemanticException
	{
		super.setConstraints(constraints);

		// The text must parse as a number. Bounds set here are not checked against each other, and
		// the value is not re-checked.
		if (constraints.getChild("maxValue") != null)
		{
			this.maxValue = new Long(constraints.getChild("maxValue").getText()).intValue();
		}
		if (constraints.getChild("minValue") != null)
		{
			this.minValue = new Long(constraints.getChild("minValue").getText()).intValue();
		}
	}

	/**  
		* 	setzt den höchsten erlaubten Wert
		*/
	public void setMaxValue(long maxValue) throws SyntaxException, SemanticException
	{
		// The new bound is stored before it is checked and remains set when an exception is
		// thrown.
		this.maxValue = maxValue;
		checkMinMaxValue();
		check();
	}

	/**  
		* 	setzt den kleinsten erlaubten Wert
		*/
	public void setMinValue(long minValue) throws SyntaxException, SemanticException
	{
		this.minValue = minValue;
		checkMinMaxValue();
		check();
	}

	/** 
		* 	liefert den höchsten erlaubten Wert
		*/
	public long getMaxValue()
	{
		return this.maxValue;
	}

	/** 
		* 	liefert den kleinsten erlaubten Wert
		*/
	public long getMinValue()
	{
		return this.minValue;
	}

	/** 
		* 	liefert den Wert
		*/
	public String toString()
	{
		return getValue();
	}

	/**  
		* 	leerer Konstruktor für später mit setValue zu setzenden Wert
		*/
	public LimitedInt() throws SyntaxException
	{
		maxValue = Long.MAX_VALUE;
		minValue = Long.MIN_VALUE;
	}

	/** 
		* 	Konstruktor, welcher die Eingabe durchführt
		*/
	public LimitedInt(String value) throws SyntaxException, SemanticException
	{
		maxValue = Long.MAX_VALUE;
		minValue = Long.MIN_VALUE;
		setValue(value);
	}

	/** 
		* 	Konstruktor mit Obergrenze
		*/
	public LimitedInt(String value, long maxValue) throws SyntaxException, SemanticException
	{
		this.maxValue = maxValue;
		// Only the upper bound is given, so the lower bound stays at Long.MIN_VALUE.
		this.minValue = Long.MIN_VALUE;
		//alles muss vor setValue stehen, da setValue den checkSyntax durchführt
		//bzw. setValue definiert this.value und kann daher erst ausfgerufen werden
		//wenn maxValue definiert wurde
		checkMinMaxValue();
		setValue(value);
	}

}
