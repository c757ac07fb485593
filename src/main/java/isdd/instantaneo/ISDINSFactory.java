package isdd.instantaneo;

import isdd.util.ISDException;

/**
 * Cria o objeto de entrada da interface instantanea.
 */
public class ISDINSFactory
{
	public static IISDINS criarObjeto( String strNomeAplic ) throws ISDException
	{
		return new ISDINS( strNomeAplic );
	}

	/**
	 * Without iServico the object uses service 4; the tests reject 5 and 33 with code 42.
	 */
	public static IISDINS criarObjeto( String strNomeAplic, int iServico ) throws ISDException
	{
		return new ISDINS( strNomeAplic, iServico );
	}
}
