package com.pellevel.game;

/**
 * 通用事件监听器。该接口定义了用于接收游戏事件的访问方法，属于观察者模式。
 *
 */
public interface EventListener
{
    /**
     * 有发送者发送事件消息
     * 具体的消息
     * @param type 事件类型
     * @param info 事件消息
     * @return 返回处理结果，是一个标识值
     */
    public abstract int handleEvent(int type, int info);
}
