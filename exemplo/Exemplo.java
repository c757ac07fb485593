/*
 * Exemplo de uso das duas interfaces contra o simulador de stubs/.
 * Uso: java -cp target/classes exemplo/Exemplo.java "texto 1" ["texto 2" ...]
 */
import isdd.instantaneo.IISDINS;
import isdd.instantaneo.IISDINSConexao;
import isdd.instantaneo.ISDINSFactory;
import isdd.planodeacesso.IISDPA;
import isdd.planodeacesso.IISDPAConexao;
import isdd.planodeacesso.ISDPAFactory;
import isdd.planodeacesso.ISDPAStatusRecepcao;
import isdd.util.ISDException;
import isdd.util.ISDStatus;

public class Exemplo
{
	public static void main(String[] args)
	{
		try
		{
			// The name passed here must be non-empty and at most 8 characters; the tests reject an
			// empty name with code 38 and a longer one with code 40.
			IISDPA objPA = ISDPAFactory.criarObjeto("EXEMPLO");
			ISDStatus objStatus = objPA.consultarStatus();
			System.out.println("ISDPA status: linha " + objStatus.getStatusLinha() + ", servico " + objStatus.getStatusServico());
			IISDPAConexao objConexao = objPA.conectarTransacao("TRANS01");
			// The server name comes space-padded, so it is trimmed before printing.
			System.out.println("ISDPA conectado a " + objConexao.consultarInfoServidor().getNomeServidor().trim());
			for (String strTexto : args)
			{
				// Text is sent as Cp037 (EBCDIC) bytes, and replies are decoded with the same code
				// page.
				objConexao.transmitir(strTexto.getBytes("Cp037"));
				ISDPAStatusRecepcao objRecepcao = objConexao.receber();
				System.out.println("ISDPA recebeu (status " + objRecepcao.getStatusRecepcao() + ", aplicacao "
					+ objRecepcao.getCodRetornoAplicacao() + "): " + new String(objRecepcao.getBufferRx(), "Cp037"));
			}
			// After desconectarTransacao, any further call on this connection raises code 14.
			objConexao.desconectarTransacao();
			System.out.println("ISDPA desconectado");

			IISDINS objINS = ISDINSFactory.criarObjeto("EXEMPLO");
			objStatus = objINS.consultarStatus();
			System.out.println("ISDINS status: linha " + objStatus.getStatusLinha() + ", servico " + objStatus.getStatusServico());
			IISDINSConexao objConexaoINS = objINS.conectarTransacao("TRN1");
			for (String strTexto : args)
			{
				objConexaoINS.transmitir(strTexto.getBytes("Cp037"));
				System.out.println("ISDINS recebeu: " + new String(objConexaoINS.receber(), "Cp037"));
			}
			objConexaoINS.desconectarTransacao();
			System.out.println("ISDINS desconectado");
		}
		catch (ISDException erro)
		{
			// Any failure ends the whole run, so the ISDINS part is skipped.
			System.out.println("ISDException " + erro.getCodigoErro() + ": " + erro.getMensagem());
		}
		catch (java.io.UnsupportedEncodingException erro)
		{
			System.out.println("Codificacao: " + erro.getMessage());
		}
	}
}
