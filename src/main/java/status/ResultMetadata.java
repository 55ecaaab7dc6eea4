package status;

/** The metadata a ResultPair carries. */
public final class ResultMetadata extends safeparcel.SafeParcelBase {
}
