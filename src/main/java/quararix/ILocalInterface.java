package quararix;

/**
 * 本地调用方法接口类
 */
public interface ILocalInterface
{
}
