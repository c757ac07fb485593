package isdd.planodeacesso;

import static isdd.AmbienteTeste.iniciarSimulador;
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

	private static ISDException erro(Acao acao)
	{
		try
		{
			acao.executar();
		}
		catch (ISDException erro)
		{
			return erro;
		}
		fail("esperava ISDException");
		return null;
	}

	interface Acao
	{
		void executar() throws ISDException;
	}

	private static String transmitirEReceber(IISDPAConexao objConexao, String strTexto) throws Exception
	{
		objConexao.transmitir(strTexto.getBytes("Cp037"));
		return new String(objConexao.receber().getBufferRx(), "Cp037");
	}

	@Test
	public void obtemAssinaturaEValidaUsuarioESenha() throws Exception
	{
		IISDPAConexaoSistemaSeguranca objSeg = m_objPA.conectarSistemaSeguranca(1, "USUARIO", "SENHA1");
		assertTrue(objSeg.consultarInfoSistemaSeguranca().startsWith("000 ACESSO PERMITIDO"));
		objSeg.desconectarSistemaSeguranca();
		objSeg = m_objPA.conectarSistemaSeguranca("LOCAL1", 1, "USUARIO", "SENHA1", null, null, "AUT", '1');
		assertTrue(objSeg.consultarInfoSistemaSeguranca().startsWith("000"));
		objSeg.desconectarSistemaSeguranca();

		assertEquals(38, erro(() -> m_objPA.conectarSistemaSeguranca(1, "", "SENHA1")).getCodigoErro());
		assertEquals(38, erro(() -> m_objPA.conectarSistemaSeguranca(1, "USUARIO", null)).getCodigoErro());
		assertEquals(40, erro(() -> m_objPA.conectarSistemaSeguranca(1, "USUARIO8", "SENHA1")).getCodigoErro());
		assertEquals(40, erro(() -> m_objPA.conectarSistemaSeguranca(1, "USUARIO", "SENHA1234")).getCodigoErro());
		ISDException objErro = erro(() -> m_objPA.conectarSistemaSeguranca(1, "USUARIO", "ERRADA"));
		assertEquals(60, objErro.getCodigoErro());
		assertTrue(objErro.getMensagem().contains(" - 001 USUARIO USUARIO OU SENHA INVALIDOS"));
	}

	@Test
	public void trocaASenha() throws Exception
	{
		ISDException objErro = erro(() -> m_objPA.conectarSistemaSeguranca(null, 1, "TESTE", "SENHA2", "NOVA2", "OUTRA", null, '1'));
		assertEquals(59, objErro.getCodigoErro());
		IISDPAConexaoSistemaSeguranca objSeg = m_objPA.conectarSistemaSeguranca(null, 1, "TESTE", "SENHA2", "NOVA2", "NOVA2", null, '1');
		assertTrue(objSeg.consultarInfoSistemaSeguranca().startsWith("009"));
		objSeg.desconectarSistemaSeguranca();
		m_objPA.conectarSistemaSeguranca(1, "TESTE", "NOVA2").desconectarSistemaSeguranca();
	}

	@Test
	public void assinaAsTransacoesAteADesconexao() throws Exception
	{
		IISDPAConexaoSistemaSeguranca objSeg = m_objPA.conectarSistemaSeguranca(1, "USUARIO", "SENHA1");
		IISDPAConexao objConexao = m_objPA.conectarTransacao("TRANS01", objSeg);
		assertEquals("SEGURO", transmitirEReceber(objConexao, "SEGURO"));
		IISDPAConexao objConexaoLocal = m_objPA.conectarTransacao("TRANS01", "LOCAL1", objSeg);
		assertEquals("LOCAL", transmitirEReceber(objConexaoLocal, "LOCAL"));
		objSeg.desconectarSistemaSeguranca();
		// o simulador atende a desconexao em outra thread
		Thread.sleep(300);
		assertEquals(55, erro(() -> objConexao.transmitir("SEGURO".getBytes())).getCodigoErro());
	}
}
