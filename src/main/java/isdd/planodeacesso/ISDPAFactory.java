package isdd.planodeacesso;

import isdd.util.ISDException;

/**
 * Cria o objeto de entrada da interface de plano de acesso.
 */
public class ISDPAFactory
{
	public static IISDPA criarObjeto( String strNomeAplic ) throws ISDException
	{
		return new ISDPA( strNomeAplic );
	}

	/**
	 * The tests reject 0, 4 and 33 with code 42, and service 5 is accepted.
	 */
	public static IISDPA criarObjeto( String strNomeAplic, int iServico ) throws ISDException
	{
		return new ISDPA( strNomeAplic, iServico );
	}
}
