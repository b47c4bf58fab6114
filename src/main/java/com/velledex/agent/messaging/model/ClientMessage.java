package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

/**
 * ClientMessage is the generic message for all clientResults.
 * ClientMessage encapsulates a ClientResult, error string and a list of items.
 * Items in the list are specified by the generic.
 *
 * @param <T> the type of the items in the list
 */
public class ClientMessage<T> implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private String error;
    private ClientResult clientResult;
    private List<T> itemList;
    
    /**
     * The list is stored as given, so later changes by the caller show through getItemList.
     */
    public ClientMessage(String error, ClientResult clientResult, List<T> itemList) {
        super();
        this.error = error;
        this.clientResult = clientResult;
        this.itemList = itemList;
    }
    
    /** default constructor */
    public ClientMessage() {
    }

    public ClientResult getClientResult() {
        return clientResult;
    }

    public String getError() {
        return error;
    }

    public List<T> getItemList() {
        return itemList;
    }

    public void setClientResult(ClientResult clientResult) {
        this.clientResult = clientResult;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setItemList(List<T> itemList) {
        this.itemList = itemList;
    }
    
}
