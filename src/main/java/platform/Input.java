package platform;

public interface Input
{
	void addListener(t.g listener);
}
