package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**  
  * 	Klasse für Floatzahlen mit begrenzter Größe 
  *     bearbeitet die Eingabe auf Korrektheit
  *
  */
public class LimitedFloat extends CommonFloat
{
	/**
	 * Both bounds are inclusive. The constructors start from the full float range,
	 * -Float.MAX_VALUE up to Float.MAX_VALUE.
	 */
	float maxValue;
	float minValue;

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
			boolean tooLarge = floatValue > maxValue;
			boolean tooSmall = floatValue < minValue;
			// The SemanticException thrown here is not caught by the handlers below and leaves
			// carrying the bound as its additional message. The handlers only catch a failing text
			// lookup, after which the plain error at the end is thrown instead.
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

		// Bounds read here are not passed through checkMinMaxValue, and a non-numeric text throws
		// NumberFormatException.
		if (constraints.getChild("maxValue") != null)
		{
			this.maxValue = new Float(constraints.getChild("maxValue").getText()).floatValue();
		}
		if (constraints.getChild("minValue") != null)
		{
			this.minValue = new Float(constraints.getChild("minValue").getText()).floatValue();
		}
	}

	/**  
		* 	setzt den höchsten erlaubten Wert
		*/
	public void setMaxValue(float maxValue) throws SyntaxException, SemanticException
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
	public void setMinValue(float minValue) throws SyntaxException, SemanticException
	{
		this.minValue = minValue;
		checkMinMaxValue();
		check();
	}

	/** 
		* 	liefert den höchsten erlaubten Wert
		*/
	public float getMaxValue()
	{
		return this.maxValue;
	}

	/** 
		* 	liefert den kleinsten erlaubten Wert
		*/
	public float getMinValue()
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
	public LimitedFloat() throws SyntaxException
	{
		// -Float.MAX_VALUE rather than Float.MIN_VALUE, because Float.MIN_VALUE is the smallest
		// positive float, not the most negative one.
		maxValue = Float.MAX_VALUE;
		minValue = -Float.MAX_VALUE;
	}

	/** 
		* 	Konstruktor, welcher die Eingabe durchführt
		*/
	public LimitedFloat(String value) throws SyntaxException, SemanticException
	{
		maxValue = Float.MAX_VALUE;
		minValue = -Float.MAX_VALUE;
		setValue(value);
	}

	/** 
		* 	Konstruktor mit Obergrenze
		*/
	public LimitedFloat(String value, long maxValue) throws SyntaxException, SemanticException
	{
		this.maxValue = maxValue;
		// Only the upper bound is given, so the lower bound stays at -Float.MAX_VALUE.
		this.minValue = -Float.MAX_VALUE;
		//alles muss vor setValue stehen, da setValue den checkSyntax durchführt
		//bzw. setValue definiert this.value und kann daher erst ausfgerufen werden
		//wenn maxValue definiert wurde
		checkMinMaxValue();
		setValue(value);
	}

}
