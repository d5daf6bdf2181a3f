/*
 * Client-side handle for one group, bound to one Connection. join and leave each build a Message
 * with the group id, the connection's client id and a method type, then pass it to
 * connection.sendMessage. The status starts as LEFT and only setStatus changes it; neither join
 * nor leave updates it.
 */
package com.bradero.im.sdk;

public class Group {

    private String id;
    private String name;
    private GroupStatus status;
    protected Connection connection;

    /**
     * A null connection or id fails with code 2000E. The name stays null until setName is called.
     */
    public Group(Connection connection, String id) throws ServiceException {
        if (connection == null || id == null) {
            throw new ServiceException(Constants.EXCEPTION_ILLEGAL_PARAMETERS,
                    "connection or id not specified, needed to create a group");
        }
        this.connection = connection;
        this.id = id;
        this.status = GroupStatus.LEFT;
    }

    public String getId() {
        return id;
    }

    /**
     * Rejects null with 2000E, keeping the constructor's rule that id is never null.
     */
    public void setId(String id) throws ServiceException {
        if (id == null) {
            throw new ServiceException(Constants.EXCEPTION_ILLEGAL_PARAMETERS,
                    "id not specified, needed to create a group");
        }
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void join() throws ServiceException {
        Message m = new Message();
        m.setGroupId(id);
        // Sends whatever name is set, which may be null if setName was never called.
        m.setGroupName(name);
        m.setSenderId(connection.getClientId());
        m.setType(MethodType.ENTER_CHATROOM);
        connection.sendMessage(m);
    }

    /**
     * Sends an EXIT_CHATROOM request as this connection's client; the status stays unchanged
     * here.
     */
    public void leave() throws ServiceException {
        Message m = new Message();
        m.setGroupId(id);
        m.setSenderId(connection.getClientId());
        m.setType(MethodType.EXIT_CHATROOM);
        connection.sendMessage(m);
    }

    public GroupStatus getStatus() {
        return status;
    }

    public void setStatus(GroupStatus status) {
        this.status = status;
    }

}
