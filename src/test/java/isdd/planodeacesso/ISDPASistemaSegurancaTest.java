/*
 * Tests the security-system connection of the access-plan interface against the simulator. They
 * cover sign-on and the info line, argument validation, password change, and using the signature
 * to authorize transaction connections until sign-off. @Before re-points the configuration at the
 * simulator, then builds a fresh m_objPA for each test.
 */
package isdd.planodeacesso;

import static isdd.AmbienteTeste.*;
import static org.junit.Assert.*;

import isdd.util.ISDException;

import org.junit.Before;
import org.junit.Test;

public class ISDPASistemaSegurancaTest
{
	private IISDPA m_objPA;

	@Before
	public void iniciar() throws Exception
	{
		iniciarSimulador();
		m_objPA = ISDPAFactory.criarObjeto("APLTESTE");
	}

	private static String transmitirEReceber(IISDPAConexao objConexao, String strTexto) throws Exception
	{
		objConexao.transmitir(strTexto.getBytes("Cp037"));
		return new String(objConexao.receber().getBufferRx(), "Cp037");
	}

	@Test
	public void obtemAssinaturaEValidaUsuarioESenha() throws Exception
	{
		// The first sign-on returns an info line beginning with the server's code and text. That
		// session is closed before the long form is tried with a location.
		IISDPAConexaoSistemaSeguranca objSeg = m_objPA.conectarSistemaSeguranca(1, "USUARIO", "SENHA1");
		assertTrue(objSeg.consultarInfoSistemaSeguranca().startsWith("000 ACESSO PERMITIDO"));
		objSeg.desconectarSistemaSeguranca();
		objSeg = m_objPA.conectarSistemaSeguranca("LOCAL1", 1, "USUARIO", "SENHA1", null, null, "AUT", '1');
		assertTrue(objSeg.consultarInfoSistemaSeguranca().startsWith("000"));
		objSeg.desconectarSistemaSeguranca();

		esperarErro(38, () -> m_objPA.conectarSistemaSeguranca(1, "", "SENHA1"));
		esperarErro(38, () -> m_objPA.conectarSistemaSeguranca(1, "USUARIO", null));
		// USUARIO8 (8 characters) is refused while USUARIO (7) passes. SENHA1234 (9) is refused
		// while SENHA1 (6) passes.
		esperarErro(40, () -> m_objPA.conectarSistemaSeguranca(1, "USUARIO8", "SENHA1"));
		esperarErro(40, () -> m_objPA.conectarSistemaSeguranca(1, "USUARIO", "SENHA1234"));
		// For code 60 the server's reason text is appended to the message after " - ".
		ISDException objErro = esperarErro(60, () -> m_objPA.conectarSistemaSeguranca(1, "USUARIO", "ERRADA"));
		assertTrue(objErro.getMensagem().contains(" - 001 USUARIO USUARIO OU SENHA INVALIDOS"));
	}

	@Test
	public void trocaASenha() throws Exception
	{
		// A new password that differs from its confirmation fails with 59 and changes nothing,
		// since the next call still signs on with SENHA2. Afterwards the new password works for
		// sign-on.
		esperarErro(59, () -> m_objPA.conectarSistemaSeguranca(null, 1, "TESTE", "SENHA2", "NOVA2", "OUTRA", null, '1'));
		IISDPAConexaoSistemaSeguranca objSeg = m_objPA.conectarSistemaSeguranca(null, 1, "TESTE", "SENHA2", "NOVA2", "NOVA2", null, '1');
		assertTrue(objSeg.consultarInfoSistemaSeguranca().startsWith("009"));
		objSeg.desconectarSistemaSeguranca();
		m_objPA.conectarSistemaSeguranca(1, "TESTE", "NOVA2").desconectarSistemaSeguranca();
	}

	@Test
	public void assinaAsTransacoesAteADesconexao() throws Exception
	{
		IISDPAConexaoSistemaSeguranca objSeg = m_objPA.conectarSistemaSeguranca(1, "USUARIO", "SENHA1");
		// Both transaction connections carry objSeg, so their transmits depend on that security
		// session staying open.
		IISDPAConexao objConexao = m_objPA.conectarTransacao("TRANS01", objSeg);
		assertEquals("SEGURO", transmitirEReceber(objConexao, "SEGURO"));
		IISDPAConexao objConexaoLocal = m_objPA.conectarTransacao("TRANS01", "LOCAL1", objSeg);
		assertEquals("LOCAL", transmitirEReceber(objConexaoLocal, "LOCAL"));
		objSeg.desconectarSistemaSeguranca();
		// o simulador atende a desconexao em outra thread
		Thread.sleep(300);
		// After sign-off, a connection opened with that signature is refused with 55 on its next
		// transmit.
		esperarErro(55, () -> objConexao.transmitir("SEGURO".getBytes()));
	}
}
