package cn.m4399.operate;

/**
 * Marks an item whose subclasses give its binary encoding.
 */
public interface BinaryCodec {
}
