package lt.lanlelin.luminor.objects.applications.datafromxml;

/**
 * LocalizedValues subtype with no added members, used as the type of InfoBlock's Heading element.
 */
public class HeadingValues extends LocalizedValues {
}
