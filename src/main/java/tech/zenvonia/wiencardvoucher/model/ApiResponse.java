package tech.zenvonia.wiencardvoucher.model;

/**
 * Backend answer that carries only a state.
 */
public class ApiResponse {

    private ApiState state;

    public ApiState getState() {
        return state;
    }
}
