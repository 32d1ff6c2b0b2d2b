package org.braretro.bootstrap.client;

/**
 * 消息投递成功或失败后的不同操作
 */
public interface ResultOperation {
    /**
     *成功后不同接收者的不同操作
     * @param msgId
     */
    void doInSuccess(String msgId);

    /**
     *失败后不同接收者的不同操作
     * @param msgId
     */
    void doInFailed(String msgId);
}
