/*
 * Client-side proxy that drives a remote user transaction through connector CCI interactions.
 * create builds a connection factory for the URL, opens a connection and interaction, sends the
 * timeout and receives a TxId that is bound back to this proxy. The other operations reuse the
 * interaction, spec and record factory stored by create, so create must succeed first. Each
 * operation sets a function name and verb on the shared spec and executes it. On failure the
 * connection is closed unless the error is a CommException; a linked exception of a declared type
 * is rethrown, and anything else is wrapped in RemoteException.
 */
package zenvizo.transaction;

import java.rmi.RemoteException;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.spi.CommException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpIndexedRecord;
import zenvizo.connector.AcpManagedConnectionFactory;
import zenvizo.connector.AcpRecordFactory;
import zenvizo.connector.cci.AcpInteractionSpec;

//-------------------------------------------------------------------------//
public class AcpTxProxy implements TransactionFactory, TxProxy{
  //-----------------------------------------------------------------------------//
  String url;
  /**
   * Identifier returned to the caller by create; it holds a reference back to this proxy.
   */
  TxId txId;
  /**
   * Shared by every operation after create.
   */
  Interaction interact;
  AcpRecordFactory rfact;
  /**
   * Replaced by setTransactionTimeout; the other operations only reset its name and verb.
   */
  AcpInteractionSpec spec;
  /**
   * Closed on non-communication failures and by close.
   */
  AcpConnection connection;
  
  //-----------------------------------------------------------------------------//
  public AcpTxProxy(String url){
    // Nothing connects here; the first remote contact happens in create.
    this.url=url;  
  }
  
  //-----------------------------------------------------------------------------//
  public Object create(long to) throws RemoteException{
    
    // Managed connection factory
    AcpManagedConnectionFactory fact=new AcpManagedConnectionFactory();
    fact.putSpecificProperty("persistence",0);
    fact.setConnectionURL(this.url);
    // Debug output target for the factory.
    fact.setDebug("file:user_transaction#1");
    
    try{
      // Otenir la connection factory
      ConnectionFactory cxf=(ConnectionFactory)fact.createConnectionFactory();
      
      // Obtenir la connection
      connection=(AcpConnection)cxf.getConnection();
      
      // Obtenir l'interaction
      interact=connection.createInteraction();
      
      // Obtenir la record factory
      rfact=(AcpRecordFactory)cxf.getRecordFactory();
      
      // Constuire l'interaction spec
      spec=new AcpInteractionSpec();
      // The function name selects the remote operation; SYNC_SEND_RECEIVE is used because an input
      // record is sent and a reply is read.
      spec.setFunctionName("UserTransaction.create(long)");
      spec.setInteractionVerb(AcpInteractionSpec.SYNC_SEND_RECEIVE);
      
      // Faire passer les donnees
      AcpIndexedRecord war=(AcpIndexedRecord)rfact.createIndexedRecord("data");
      // The timeout travels boxed as a Long.
      war.add(Long.valueOf(to));
      
      // Executer l'interaction
      AcpIndexedRecord rar=(AcpIndexedRecord)interact.execute(spec,war);
      
      // Recuperer le resultat
      txId=(TxId)rar.get(0);
      // Binding lets the identifier reach this proxy for later transaction calls.
      txId.setTxProxy(this);
      return txId;
      
    }catch(ResourceException x){
      Exception lx=x.getLinkedException();
      // A CommException leaves the connection open; any other ResourceException closes it.
      if (x instanceof CommException){
         // Negociation necessaire
      }else{
        // If the failure came before connection was assigned, the NullPointerException from close
        // is swallowed here.
        try{connection.close();}catch(Exception y){}
      }
      // The linked cause is preferred; without one the ResourceException itself is reported.
      if(lx==null)lx=x;
      if (lx instanceof RuntimeException)throw (RuntimeException)lx;
      // Checked causes are wrapped with an empty message.
      throw new RemoteException("",lx);    
    }
  }
  
  //-----------------------------------------------------------------------------//
  public int getStatus() throws SystemException, RemoteException{
    try{
      // Depends on spec, interact and connection set by create; a null input record with
      // SYNC_RECEIVE sends no data and only reads the reply.
      spec.setFunctionName("UserTransaction.getStatus()");
      spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);
      
      // Executer l'interaction
      AcpIndexedRecord rar=(AcpIndexedRecord)interact.execute(spec,null);
      
      // Recuperer le resultat
      java.lang.Long st=(Long)rar.get(0);
      // The status comes back as a Long in slot 0 and is narrowed to int.
      return st.intValue();
    }catch(ResourceException x){
      if (x instanceof CommException){
         // Negociation necessaire
      }else{
        try{connection.close();}catch(Exception y){}
      }
      Exception lx=x.getLinkedException();
      if(lx==null)lx=x;
      // Declared exception types are rethrown unchanged, before the generic wrapping below.
      if (lx instanceof SystemException)throw (SystemException)lx;
      if (lx instanceof RuntimeException)throw (RuntimeException)lx;
      throw new RemoteException("",lx);    
    }
  }
  
  //-----------------------------------------------------------------------------//
  public void setRollbackOnly() throws SystemException, IllegalStateException, RemoteException{
    try{
      // The request carries no arguments, only the function name.
      spec.setFunctionName("UserTransaction.setRollbackOnly()");
      spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);
      
      // Executer l'interaction
      AcpIndexedRecord rar=(AcpIndexedRecord)interact.execute(spec,null);
    }catch(ResourceException x){
      if (x instanceof CommException){
         // Negociation necessaire
      }else{
        try{connection.close();}catch(Exception y){}
      }
      Exception lx=x.getLinkedException();
      if(lx==null)lx=x;
      if (lx instanceof SystemException)throw (SystemException)lx;
      if (lx instanceof IllegalStateException)throw (IllegalStateException)lx;
      if (lx instanceof RuntimeException)throw (RuntimeException)lx;
      throw new RemoteException("",lx);    
    }
  }
  
  //-----------------------------------------------------------------------------//
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException, IllegalStateException, SecurityException, RemoteException{
    try{
      // Same sequence as rollback, but commit also reports rollback and heuristic outcomes.
      spec.setFunctionName("UserTransaction.commit()");
      spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);
      
      // Executer l'interaction
      AcpIndexedRecord rar=(AcpIndexedRecord)interact.execute(spec,null);
    }catch(ResourceException x){
      if (x instanceof CommException){
         // Negociation necessaire
      }else{
        try{connection.close();}catch(Exception y){}
      }

      Exception lx=x.getLinkedException();
      // Each checked cause the method declares keeps its own type.
      if(lx!=null){
        if (lx instanceof javax.transaction.RollbackException)throw (RollbackException)lx;
        if (lx instanceof javax.transaction.HeuristicMixedException)throw (HeuristicMixedException)lx;
        if (lx instanceof javax.transaction.HeuristicRollbackException)throw (HeuristicRollbackException)lx;
        if (lx instanceof SystemException)throw (SystemException)lx;
        if (lx instanceof IllegalStateException)throw (IllegalStateException)lx;
        if (lx instanceof SecurityException)throw (SecurityException)lx;
        if (lx instanceof RuntimeException)throw (RuntimeException)lx;
        throw new RemoteException("",lx);    
      }
      // Reached only when no linked exception exists; the ResourceException is wrapped directly.
      throw new RemoteException("",x);    
    }
  }
  
  //-----------------------------------------------------------------------------//
  public void rollback() throws SystemException, IllegalStateException, SecurityException, RemoteException{
    try{
      // Sends no data; only the outcome matters.
      spec.setFunctionName("UserTransaction.rollback()");
      spec.setInteractionVerb(AcpInteractionSpec.SYNC_RECEIVE);
      
      // Executer l'interaction
      AcpIndexedRecord rar=(AcpIndexedRecord)interact.execute(spec,null);
    }catch(ResourceException x){
      if (x instanceof CommException){
         // Negociation necessaire
      }else{
        try{connection.close();}catch(Exception y){}
      }
      Exception lx=x.getLinkedException();
      if(lx==null)lx=x;
      if (lx instanceof SystemException)throw (SystemException)lx;
      if (lx instanceof IllegalStateException)throw (IllegalStateException)lx;
      if (lx instanceof SecurityException)throw (SecurityException)lx;
      if (lx instanceof RuntimeException)throw (RuntimeException)lx;
      throw new RemoteException("",lx);    
    }
  }
  
  //-----------------------------------------------------------------------------//
  public void setTransactionTimeout(int sec) throws SystemException, RemoteException{
    try{
      // A fresh spec replaces the shared one, and later calls keep using it. rfact and interact
      // must already be set by create.
      spec=new AcpInteractionSpec();
      spec.setFunctionName("UserTransaction.setTransactionTimeout(int)");
      spec.setInteractionVerb(AcpInteractionSpec.SYNC_SEND_RECEIVE);
      AcpIndexedRecord war=(AcpIndexedRecord)rfact.createIndexedRecord("data");
      // The seconds value is widened and sent as a Long.
      war.add(Long.valueOf(sec));
      
      // Executer l'interaction
      AcpIndexedRecord rar=(AcpIndexedRecord)interact.execute(spec,war);
    }catch(ResourceException x){
      if (x instanceof CommException){
         // Negociation necessaire
      }else{
        try{connection.close();}catch(Exception y){}
      }
      Exception lx=x.getLinkedException();
      if(lx==null)lx=x;
      if (lx instanceof SystemException)throw (SystemException)lx;
      if (lx instanceof RuntimeException)throw (RuntimeException)lx;
      throw new RemoteException("",lx);    
    }
  }  
  
  //-----------------------------------------------------------------------------//
  public void finalize(){
    try{
      // A pending transaction is rolled back on collection; any failure is ignored so that close
      // still runs.
      rollback();
    }catch(Exception e){}
    close();
  }
  
  //-----------------------------------------------------------------------------//
  private void close(){
    try{
      // connection is cleared only after a successful close; if close throws, the field keeps its
      // reference.
      connection.close();
      connection=null;
    }catch(Exception e){}
  }
}
